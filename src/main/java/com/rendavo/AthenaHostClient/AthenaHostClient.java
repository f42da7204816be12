/*
 * Defines the Java API of a host sharing client and a proxy over a native object. Every operation
 * is abstract in AthenaHostClient. CppProxy implements each one by passing its stored nativeRef,
 * followed by the caller's arguments unchanged, to a matching private native method, and adds no
 * Java-side checks beyond requiring a nonzero handle. The native object is released through
 * destroy, which callers and finalize can both reach, and an atomic flag lets nativeDestroy run at
 * most once per proxy.
 */
package com.rendavo.AthenaHostClient;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract, so it cannot be instantiated directly; create is the one factory method declared, and
 * CppProxy is its nested subclass.
 */
public abstract class AthenaHostClient {
    /** Create an AthenaHostClient instance */
    static public native AthenaHostClient create(java.lang.String tmpFolder, java.lang.String featuretoken, int pipeID, boolean destroyServer, boolean dGVersion);

    /**
     * Settings arrive as one ConnectionParameters object whose fields are final, so the values are
     * fixed when it is constructed.
     */
    public abstract void startSession(ConnectionParameters connectionParams);

    public abstract void stopSession();

    /** Set the conference ID for the client participant */
    public abstract void setClientConferenceId(java.lang.String vstrConfId);

    /** registers consumer to receive Connection Listener callbacks */
    public abstract void registerConnectionListener(AthenaConnectionListener connListener);

    /** registers consumer to receive Share Listener callbacks */
    public abstract void registerShareListener(AthenaShareListener profListener);

    /** unregister consumer of Connection Listener callbacks */
    public abstract void unregisterConnectionListener(AthenaConnectionListener connListener);

    /** unregister consumer of Share Listener callbacks */
    public abstract void unregisterShareListener(AthenaShareListener profListener);

    /** check if user-control of shares is allowed by Host */
    public abstract boolean isUserControlAllowed();

    /** check if pause-on-move of shares is required by Host */
    public abstract boolean isPauseOnMove();

    /** check if share of desktop is allowed by Host */
    public abstract boolean isDesktopSharingAllowed();

    /** check if share of region is allowed by Host */
    public abstract boolean isRegionSharingAllowed();

    /** check if share of multiple-monitors is allowed by Host */
    public abstract boolean isMonitorSharingAllowed();

    /** check if exclude filter must be used */
    public abstract boolean isUseExcludeFilter();

    /** start a recording session */
    public abstract void startRecording(java.lang.String path, java.lang.String vstrFileName);

    /** stops the recording session */
    public abstract void stopRecording();

    /** Set the canvas size for the share mechanism */
    public abstract void setCanvasSize(int width, int height);

    /** Set the shared rectangle */
    public abstract void useSharedRect(AppShareRect rect);

    /** Handle scraped image data */
    public abstract void handleScrapedImageData(byte[] bytes, int height, int width);

    /** Set the size of the tiles to be shared */
    public abstract void setTileSize(int width, int height);

    /** Set the color depth to be used to capture screen areas */
    public abstract void setImageDepth(int depth);

    /** Set the maximum bits per second to use for sending video frames */
    public abstract void setMaxSendBPS(int maxBPS);

    /** Set the port numbers used by the connection protocols */
    public abstract void setPortNumbers(int tcpPortNumber, int httpPortNumber, int httpsPortNumber, int udpPortNumber);

    /** Set the User Agent */
    public abstract void setUserAgent(java.lang.String userAgent);

    /** Provide proxy credentials */
    public abstract void setProxyCredentials(ProxyCredentials credentials);

    /** Change the Display Name of a user */
    public abstract void changeUserName(java.lang.String participantId, java.lang.String newName);

    /** Show tooltip text to viewers upon mouse events */
    public abstract void setShowViewerTooltips(boolean show);

    /** Set a participant active state */
    public abstract void setParticipantActive(java.lang.String participantPublicId, boolean active);

    /** Update the cursor location in a share */
    public abstract void updateCursorLocationInShare(int x, int y);

    /** Update the cursor data and location in a share */
    public abstract void updateCursorAndLocationInShare(byte[] cursorData, int x, int y, int cursorDataSize);

    /** Notify that the mouse moved out of the shared frame */
    public abstract void cursorMovedOutOfShare();

    /** Sets host's sharing status */
    public abstract void setSharingStatus(boolean isSharing);

    /** Java proxy for the native implementation, identified by its native reference. */
    private static final class CppProxy extends AthenaHostClient {
        /**
         * Handle to the native object, fixed at construction, never zero, and passed as the first
         * argument of every native call.
         */
        private final long nativeRef;
        /**
         * Read and written only by destroy.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private CppProxy(long nativeRef) {
            // A zero handle fails here with a RuntimeException instead of reaching any native
            // method.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy() {
            // getAndSet returns the old value atomically. The first call on any thread sees false
            // and frees the native object, and every later call sees true and returns, including
            // the call from finalize after an explicit destroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Called only from destroy, so the flag limits it to one call per proxy.
         */
        private native void nativeDestroy(long nativeRef);

        @Override
        protected void finalize() throws java.lang.Throwable {
            // Frees the native object when a proxy is garbage-collected without destroy having
            // been called; if destroy already ran, the flag makes this a no-op.
            destroy();
            // Reached only if destroy returns normally; an exception from destroy skips superclass
            // finalization.
            super.finalize();
        }

        @Override
        public void startSession(ConnectionParameters connectionParams)
        {
            // The parameters object is passed whole rather than unpacked into its fields.
            native_startSession(this.nativeRef, connectionParams);
        }
        private native void native_startSession(long nativeRef, ConnectionParameters connectionParams);

        @Override
        public void stopSession()
        {
            native_stopSession(this.nativeRef);
        }
        private native void native_stopSession(long nativeRef);

        @Override
        public void registerConnectionListener(AthenaConnectionListener connListener)
        {
            // The listener object goes to native code as is; registering and unregistering use
            // separate native methods keyed by the same handle.
            native_registerConnectionListener(this.nativeRef, connListener);
        }
        private native void native_registerConnectionListener(long _nativeRef, AthenaConnectionListener connListener);

        @Override
        public void registerShareListener(AthenaShareListener profListener)
        {
            // Share listeners use their own pair of native methods, kept apart from the connection
            // listener ones.
            native_registerShareListener(this.nativeRef, profListener);
        }
        private native void native_registerShareListener(long _nativeRef, AthenaShareListener profListener);

        @Override
        public void unregisterConnectionListener(AthenaConnectionListener connListener)
        {
            native_unregisterConnectionListener(this.nativeRef, connListener);
        }
        private native void native_unregisterConnectionListener(long _nativeRef, AthenaConnectionListener connListener);

        @Override
        public void unregisterShareListener(AthenaShareListener profListener)
        {
            native_unregisterShareListener(this.nativeRef, profListener);
        }
        private native void native_unregisterShareListener(long _nativeRef, AthenaShareListener profListener);

        @Override
        public boolean isUserControlAllowed()
        {
            // This query, like the five that follow, returns the native result directly with no
            // caching, so every call crosses into native code.
            return native_isUserControlAllowed(this.nativeRef);
        }
        private native boolean native_isUserControlAllowed(long nativeRef);

        @Override
        public boolean isPauseOnMove()
        {
            return native_isPauseOnMove(this.nativeRef);
        }
        private native boolean native_isPauseOnMove(long nativeRef);

        @Override
        public boolean isDesktopSharingAllowed()
        {
            return native_isDesktopSharingAllowed(this.nativeRef);
        }
        private native boolean native_isDesktopSharingAllowed(long nativeRef);

        @Override
        public boolean isRegionSharingAllowed()
        {
            return native_isRegionSharingAllowed(this.nativeRef);
        }
        private native boolean native_isRegionSharingAllowed(long nativeRef);

        @Override
        public boolean isMonitorSharingAllowed()
        {
            return native_isMonitorSharingAllowed(this.nativeRef);
        }
        private native boolean native_isMonitorSharingAllowed(long nativeRef);

        @Override
        public boolean isUseExcludeFilter()
        {
            return native_isUseExcludeFilter(this.nativeRef);
        }
        private native boolean native_isUseExcludeFilter(long nativeRef);

        @Override
        public void startRecording(java.lang.String path, java.lang.String vstrFileName)
        {
            // Path and file name stay two separate strings; they are neither joined nor checked
            // here.
            native_startRecording(this.nativeRef, path, vstrFileName);
        }
        private native void native_startRecording(long nativeRef, java.lang.String path, java.lang.String vstrFileName);

        @Override
        public void stopRecording()
        {
            native_stopRecording(this.nativeRef);
        }
        private native void native_stopRecording(long nativeRef);

        @Override
        public void setCanvasSize(int width, int height)
        {
            // Width comes before height here and in setTileSize, the reverse of
            // handleScrapedImageData.
            native_setCanvasSize(this.nativeRef, width, height);
        }
        private native void native_setCanvasSize(long nativeRef, int width, int height);

        @Override
        public void useSharedRect(AppShareRect rect)
        {
            // The rectangle object is passed whole to native code.
            native_useSharedRect(this.nativeRef, rect);
        }
        private native void native_useSharedRect(long nativeRef, AppShareRect rect);

        @Override
        public void handleScrapedImageData(byte[] bytes, int height, int width)
        {
            // Height precedes width in this signature, unlike setCanvasSize and setTileSize;
            // swapped int arguments still compile, so keep the order when calling.
            native_handleScrapedImageData(this.nativeRef, bytes, height, width);
        }
        private native void native_handleScrapedImageData(long nativeRef, byte[] bytes, int height, int width);

        @Override
        public void setTileSize(int width, int height)
        {
            native_setTileSize(this.nativeRef, width, height);
        }
        private native void native_setTileSize(long nativeRef, int width, int height);

        @Override
        public void setImageDepth(int depth)
        {
            // Depth is forwarded as a raw int with no range check on the Java side.
            native_setImageDepth(this.nativeRef, depth);
        }
        private native void native_setImageDepth(long nativeRef, int depth);

        @Override
        public void setMaxSendBPS(int maxBPS)
        {
            // maxBPS is forwarded untouched; zero or negative values are not filtered here.
            native_setMaxSendBPS(this.nativeRef, maxBPS);
        }
        private native void native_setMaxSendBPS(long nativeRef, int maxBPS);

        @Override
        public void setPortNumbers(int tcpPortNumber, int httpPortNumber, int httpsPortNumber, int udpPortNumber)
        {
            // Four int ports in the fixed order tcp, http, https, udp; they share one type, so a
            // positional mix-up is not caught at compile time.
            native_setPortNumbers(this.nativeRef, tcpPortNumber, httpPortNumber, httpsPortNumber, udpPortNumber);
        }
        private native void native_setPortNumbers(long nativeRef, int tcpPortNumber, int httpPortNumber, int httpsPortNumber, int udpPortNumber);

        @Override
        public void setUserAgent(java.lang.String userAgent)
        {
            // The user agent string is forwarded without change.
            native_setUserAgent(this.nativeRef, userAgent);
        }
        private native void native_setUserAgent(long nativeRef, java.lang.String userAgent);

        @Override
        public void setProxyCredentials(ProxyCredentials credentials)
        {
            // The credentials object is passed whole, like the connection parameters.
            native_setProxyCredentials(this.nativeRef, credentials);
        }
        private native void native_setProxyCredentials(long nativeRef, ProxyCredentials credentials);

        @Override
        public void changeUserName(java.lang.String participantId, java.lang.String newName)
        {
            // Both arguments are strings, participant id first and new name second, so swapping
            // them still compiles.
            native_changeUserName(this.nativeRef, participantId, newName);
        }
        private native void native_changeUserName(long nativeRef, java.lang.String participantId, java.lang.String newName);

        @Override
        public void setShowViewerTooltips(boolean show)
        {
            native_setShowViewerTooltips(this.nativeRef, show);
        }
        private native void native_setShowViewerTooltips(long nativeRef, boolean show);

        @Override
        public void setParticipantActive(java.lang.String participantPublicId, boolean active)
        {
            // Targets one participant by public id and passes the active flag unchanged.
            native_setParticipantActive(this.nativeRef, participantPublicId, active);
        }
        private native void native_setParticipantActive(long nativeRef, java.lang.String participantPublicId, boolean active);

        @Override
        public void updateCursorLocationInShare(int x, int y)
        {
            // Sends position only; updateCursorAndLocationInShare also sends cursor bytes.
            native_updateCursorLocationInShare(this.nativeRef, x, y);
        }
        private native void native_updateCursorLocationInShare(long nativeRef, int x, int y);

        @Override
        public void updateCursorAndLocationInShare(byte[] cursorData, int x, int y, int cursorDataSize)
        {
            // The array and cursorDataSize travel as separate arguments and reach native code
            // exactly as given, with no Java-side relation enforced between them.
            native_updateCursorAndLocationInShare(this.nativeRef, cursorData, x, y, cursorDataSize);
        }
        private native void native_updateCursorAndLocationInShare(long nativeRef, byte[] cursorData, int x, int y, int cursorDataSize);

        @Override
        public void cursorMovedOutOfShare()
        {
            // Carries no coordinates; only the handle is passed.
            native_cursorMovedOutOfShare(this.nativeRef);
        }
        private native void native_cursorMovedOutOfShare(long nativeRef);

        @Override
        public void setSharingStatus(boolean isSharing)
        {
            // Boolean sharing state forwarded as given.
            native_setSharingStatus(this.nativeRef, isSharing);
        }
        private native void native_setSharingStatus(long nativeRef, boolean isSharing);

        @Override
        public void setClientConferenceId(java.lang.String vstrConfId)
        {
            // The conference id string is forwarded with no Java-side check.
            native_setClientConferenceId(this.nativeRef, vstrConfId);
        }
        private native void native_setClientConferenceId(long nativeRef, java.lang.String vstrConfId);
    }
}
