# Unpacks the support-library AARs onto the class path and makes R and resources.ap_ with Debian's aapt.
# Argument: the build directory.
set -e
cd "$(dirname "$0")/.."
T=${1:-target}; RES=""; EXTRA=""
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  case "$n" in androidx.test.*) dest=$T/test-classes;; *) dest=$T/classes;; esac
  mkdir -p "$dest"; [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest" -x 'META-INF/*' || [ $? = 11 ]
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); EXTRA="$EXTRA:$p"
  fi
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${EXTRA#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm -f "$T/generated-sources/r/com/rendavo/android/mobilemeet/Manifest.java"  # the project has its own
