/*
 * Describes one audio device and the integer-coded enums used to describe it. The int-based
 * constructor turns native codes into enum constants through each enum's static lookup map, and
 * then both constructors hand off to init, which fills the fields. Every enum's get returns null
 * for a code with no constant, except OutputStream, which falls back to
 * DVCCL_OUTPUT_STREAM_UNKNOWN. Null results are stored as they are, so fields such as type or
 * route can be null after construction.
 */
package com.zalsalin.voice.conferenceclient;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Device {
  public byte[] guid;
  public String name;

  /* one of: DVCCL_DEVICE_TYPE */
  public DeviceType type;

  /**
   * physical_type is null when the int constructor receives a code outside 0 to 6.
   */
  public DevicePhysicalType physical_type;

  /* one of: DVCCL_DIRECTION */
  public Direction direction;

  /* one of: DVCCL_DIRECTION */
  public Direction default_audio_device;
  /**
   * Set from its own code through Direction.get; for example, code 2 gives DVCCL_DIRECTION_OUTPUT.
   */
  public Direction default_communication_device;

  /* mask of 'OutputFormat' */
  public OutputFormat supported_formats;

  /* one of: DVCCL_OUTPUT_STREAM */
  public OutputStream stream_type;

  /* one of: DVCCL_OUTPUT_STREAM */
  public OutputStream volume_stream_type;

  /* one of: OutputFormat */
  public OutputFormat output_format;

  /**
   * Route.get only knows single values (1, 2, 4, 8), so a combined code such as 3 leaves route
   * null.
   */
  public Route route;

  /**
   * These constants are arrays 24 bytes long, and == on arrays compares references, so a guid must
   * be compared against them by content, for example with Arrays.equals.
   */
  public static final byte[] DVCCL_NO_DEVICE = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0 };
  public static final byte[] DVCCL_DEFAULT_AUDIO_FOLLOWER = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  public static final byte[] DVCCL_DEFAULT_COMMUNICATIONS_FOLLOWER = {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  /**
   * Each int is converted by its enum's get before init runs; for instance, init_stream_type 5
   * becomes DVCCL_OUTPUT_STREAM_UNKNOWN, while init_type 9 becomes null.
   */
  public Device(
      byte[] init_guid,
      String init_name,
      int init_type,
      int init_physical_type,
      int init_direction,
      int init_default_audio_device,
      int init_default_communication_device,
      int init_supported_formats,
      int init_stream_type,
      int init_volume_stream_type,
      int init_route
  ) {
    init(
        init_guid,
        init_name,
        DeviceType.get(init_type),
        DevicePhysicalType.get(init_physical_type),
        Direction.get(init_direction),
        Direction.get(init_default_audio_device),
        Direction.get(init_default_communication_device),
        OutputFormat.get(init_supported_formats),
        OutputStream.get(init_stream_type),
        OutputStream.get(init_volume_stream_type),
        Route.get(init_route)
    );
  }

  public Device(
    byte[] init_guid,
    String init_name,
    DeviceType init_type,
    DevicePhysicalType init_physical_type,
    Direction init_direction,
    Direction init_default_audio_device,
    Direction init_default_communication_device,
    OutputFormat init_supported_formats,
    OutputStream init_stream_type,
    OutputStream init_volume_stream_type,
    Route init_route
    ) {
      init(
        init_guid,
          init_name,
          init_type,
          init_physical_type,
          init_direction,
          init_default_audio_device,
          init_default_communication_device,
          init_supported_formats,
          init_stream_type,
          init_volume_stream_type,
          init_route
      );
  }

  /**
   * output_format has no parameter and always starts as DVCCL_OUTPUT_FORMAT_DEFAULT, whatever
   * supported_formats holds.
   */
  protected void init(
      byte[] init_guid,
      String init_name,
      DeviceType init_type,
      DevicePhysicalType init_physical_type,
      Direction init_direction,
      Direction init_default_audio_device,
      Direction init_default_communication_device,
      OutputFormat init_supported_formats,
      OutputStream init_stream_type,
      OutputStream init_volume_stream_type,
      Route init_route
  ) {
    // The array reference is stored as given, so later changes to the caller's array are visible
    // through guid.
    this.guid = init_guid;
    this.name = init_name;
    this.type = init_type;
    this.physical_type = init_physical_type;
    this.direction = init_direction;
    this.default_audio_device = init_default_audio_device;
    this.default_communication_device = init_default_communication_device;
    // A supported-format mask is held as a single constant; mask 1|2 = 3 resolves to
    // DVCCL_OUTPUT_FORMAT_BOTH because that constant carries value 3.
    this.supported_formats = init_supported_formats;
    this.stream_type = init_stream_type;
    this.volume_stream_type = init_volume_stream_type;
    this.output_format = OutputFormat.DVCCL_OUTPUT_FORMAT_DEFAULT;
    this.route = init_route;
  }

  public enum Direction {
    DVCCL_DIRECTION_NONE(0),            /**< No directional audio from the device  */
    DVCCL_DIRECTION_INPUT(1 << 0),      /**< Audio is captured from the device     */
    DVCCL_DIRECTION_OUTPUT(1 << 1),     /**< Audio is rendered to the device       */
    /**
     * An enum constant's initializer may read earlier constants because they are already built,
     * giving 1 | 2 = 3 here.
     */
    DVCCL_DIRECTION_INPUT_AND_OUTPUT(DVCCL_DIRECTION_INPUT.getValue() | DVCCL_DIRECTION_OUTPUT.getValue());

    private final int value;
    /**
     * Static fields of an enum are set up after its constants, so the constructor cannot use this
     * map; it is filled by the static block that follows.
     */
    private static final Map<Integer, Direction> lookup = new HashMap<Integer, Direction>();

    static {
      for (Direction d : EnumSet.allOf(Direction.class)) {
        lookup.put(d.getValue(), d);
      }
    }

    /**
     * Example: get(3) returns DVCCL_DIRECTION_INPUT_AND_OUTPUT, and get(4) returns null.
     */
    public static Direction get(int value) {
      return lookup.get(value);
    }

    Direction(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  public enum OutputStream {
    DVCCL_OUTPUT_STREAM_VOICE_CALL(0),
    DVCCL_OUTPUT_STREAM_MUSIC(3),
    /**
     * The codes are sparse (0, 3, 6), so codes such as 1 or 2 reach the fallback in get.
     */
    DVCCL_OUTPUT_STREAM_BLUETOOTH(6),

    /* fallback for values without a matching stream */
    DVCCL_OUTPUT_STREAM_UNKNOWN(-1);

    private final int value;
    private static final Map<Integer, OutputStream> lookup = new HashMap<Integer, OutputStream>();

    static {
      for (OutputStream s : EnumSet.allOf(OutputStream.class)) {
        lookup.put(s.getValue(), s);
      }
    }

    /**
     * The only lookup in this file that never returns null; for example, get(5) gives
     * DVCCL_OUTPUT_STREAM_UNKNOWN.
     */
    public static OutputStream get(int value) {
      OutputStream s = lookup.get(value);
      if (s == null) {
        s = DVCCL_OUTPUT_STREAM_UNKNOWN;
      }
      return s;
    }

    OutputStream(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  public enum OutputFormat {
    DVCCL_OUTPUT_FORMAT_DEFAULT(0),         /**< As defined by the device itself */
    DVCCL_OUTPUT_FORMAT_MONO(1 << 0),       /**< Mono */
    DVCCL_OUTPUT_FORMAT_DOLBYHEADPHONE(1 << 1),       /**< Dolby Headphone stereo virtualization */
    DVCCL_OUTPUT_FORMAT_BOTH(DVCCL_OUTPUT_FORMAT_MONO.getValue() | DVCCL_OUTPUT_FORMAT_DOLBYHEADPHONE.getValue());

    private final int value;
    private static final Map<Integer, OutputFormat> lookup = new HashMap<Integer, OutputFormat>();

    static {
      for (OutputFormat o : EnumSet.allOf(OutputFormat.class)) {
        lookup.put(o.getValue(), o);
      }
    }

    /**
     * The lookup covers 0 to 3, so every combination of the two flag bits has a constant; get(4)
     * returns null.
     */
    public static OutputFormat get(int value) {
      return lookup.get(value);
    }

    OutputFormat(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * The values are separate bits, yet only single bits map to a constant.
   */
  public enum Route {
    DVCCL_ROUTE_EARPIECE(1),
    DVCCL_ROUTE_SPEAKER(2),
    DVCCL_ROUTE_BLUETOOTH_SCO(4),
    DVCCL_ROUTE_HEADSET(8);

    private final int value;
    private static final Map<Integer, Route> lookup = new HashMap<Integer, Route>();

    static {
      for (Route o : EnumSet.allOf(Route.class)) {
        lookup.put(o.getValue(), o);
      }
    }

    public static Route get(int value) {
      return lookup.get(value);
    }

    Route(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Kind of device with this GUID.
   */
  public enum DeviceType {
    DVCCL_DEVICE_TYPE_NONE(0),      /**< No device, or device not known/enumerated */
    DVCCL_DEVICE_TYPE_PHYSICAL(1),  /**< Physical device                           */
    DVCCL_DEVICE_TYPE_FOLLOWER(2),  /**< Device is actually a GUID follower        */
    DVCCL_DEVICE_TYPE_FILE(3);      /**< Device is a file                          */

    private final int value;
    private static final Map<Integer, DeviceType> lookup = new HashMap<Integer, DeviceType>();

    static {
      for (DeviceType d : EnumSet.allOf(DeviceType.class)) {
        lookup.put(d.getValue(), d);
      }
    }

    /**
     * Returns null for any code outside 0 to 3.
     */
    public static DeviceType get(int value) {
      return lookup.get(value);
    }

    DeviceType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Physical device type of device with this GUID.
   */
  public enum DevicePhysicalType {
    DVCCL_DEVICE_PHYSICAL_TYPE_UNKNOWN(0),      /**< Device type is not set or known               */
    DVCCL_DEVICE_PHYSICAL_TYPE_LINE_IO(1),
    DVCCL_DEVICE_PHYSICAL_TYPE_BUILTIN_IO(2),    /**< Laptop or integrated IO junction              */
    DVCCL_DEVICE_PHYSICAL_TYPE_HANDSET(3),      /**< Handset                                       */
    DVCCL_DEVICE_PHYSICAL_TYPE_HEADSET(4),      /**< Headset                                       */
    DVCCL_DEVICE_PHYSICAL_TYPE_SPEAKERPHONE(5), /**< Conference room speakerphone                  */
    DVCCL_DEVICE_PHYSICAL_TYPE_BLUETOOTH(6);    /**< Bluetooth device                              */

    private final int value;
    private static final Map<Integer, DevicePhysicalType> lookup = new HashMap<Integer, DevicePhysicalType>();

    static {
      for (DevicePhysicalType d : EnumSet.allOf(DevicePhysicalType.class)) {
        lookup.put(d.getValue(), d);
      }
    }

    /**
     * Returns null for any code outside 0 to 6.
     */
    public static DevicePhysicalType get(int value) {
      return lookup.get(value);
    }

    DevicePhysicalType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Used as the change_type argument of LibCallbacks.deviceChangeCallback.
   */
  public enum DeviceChangeType {
    DVCCL_DEVICE_CHANGE_ADDED(0),
    DVCCL_DEVICE_CHANGE_REMOVED(1),
    DVCCL_DEVICE_CHANGE_CURRENT(2),
    DVCCL_DEVICE_CHANGE_PROPERTIES(3);

    private final int value;
    private static final Map<Integer, DeviceChangeType> lookup = new HashMap<Integer, DeviceChangeType>();

    static {
      for (DeviceChangeType d : EnumSet.allOf(DeviceChangeType.class)) {
        lookup.put(d.getValue(), d);
      }
    }

    /**
     * Returns null for any code outside 0 to 3, so a caller converting native change codes gets
     * null for an unknown kind.
     */
    public static DeviceChangeType get(int value) {
      return lookup.get(value);
    }

    DeviceChangeType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }
}
