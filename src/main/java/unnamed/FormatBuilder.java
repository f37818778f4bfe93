/*
 * A mutable fluent builder that collects track format properties and passes itself to a new
 * TrackFormat in build(). Each setter stores one value without validation and returns this, so
 * calls chain. Static getters expose each field of a given builder to package code, sentinel
 * defaults included. A builder starts either empty, with numeric fields at the defaults declared
 * below, or as a copy of an existing TrackFormat's fields, so a caller can change a few properties
 * and build a modified format. Lists and byte arrays are stored as the caller's references, not
 * copied.
 */
package unnamed;

import java.util.List;

public final class FormatBuilder {
    /**
     * -1 marks "unset" for most int fields below; build() receives whatever value is left in each
     * field.
     */
    private int width = -1;
    private int height = -1;
    private int frameRate = -1;
    /**
     * Long.MAX_VALUE, not -1, is the unset marker for this offset.
     */
    private long subsampleOffsetUs = Long.MAX_VALUE;
    private int bitrate = -1;
    private int channelCount = -1;
    /**
     * -1.0f marks an unset pixel aspect ratio, while scaleFactor starts at the real value 1.0f.
     */
    private float pixelAspectRatio = -1.0f;
    private float scaleFactor = 1.0f;
    private int sampleRate = -1;
    private int rotation = -1;
    private int encoderDelay = -1;
    private int encoderPadding = -1;
    private int roleFlags = -1;
    private int selectionFlags = -1;
    private int forced = -1;
    /**
     * pcmEncoding starts at 0, unlike the -1 defaults above.
     */
    private int pcmEncoding = 0;
    private String id;
    private String label;
    private String containerMimeType;
    /**
     * Fields from here on keep Java defaults: null for references and 0 for ints such as
     * sampleType, stereoMode and the tile counts.
     */
    private int sampleType;
    private String codecs;
    private DrmData drmInitData;
    private String metadata;
    private String language;
    private List initializationData;
    private ColorSpec colorInfo;
    private int stereoMode;
    private byte[] projectionData;
    private SourceMetadata sourceMetadata;
    private int tileCountHorizontal;
    private int tileCountVertical;

    /**
     * Returns the raw stored value, so an untouched builder yields -1.0f here.
     */
    static float getPixelAspectRatio(FormatBuilder builder) {
        return builder.pixelAspectRatio;
    }

    static DrmData getDrmInitData(FormatBuilder builder) {
        return builder.drmInitData;
    }

    static String getCodecs(FormatBuilder builder) {
        return builder.codecs;
    }

    static String getMetadata(FormatBuilder builder) {
        return builder.metadata;
    }

    static String getId(FormatBuilder builder) {
        return builder.id;
    }

    static String getLabel(FormatBuilder builder) {
        return builder.label;
    }

    static String getContainerMimeType(FormatBuilder builder) {
        return builder.containerMimeType;
    }

    static String getLanguage(FormatBuilder builder) {
        return builder.language;
    }

    static List getInitializationData(FormatBuilder builder) {
        return builder.initializationData;
    }

    static byte[] getProjectionData(FormatBuilder builder) {
        return builder.projectionData;
    }

    static float getScaleFactor(FormatBuilder builder) {
        return builder.scaleFactor;
    }

    static int getRoleFlags(FormatBuilder builder) {
        return builder.roleFlags;
    }

    static int getWidth(FormatBuilder builder) {
        return builder.width;
    }

    static int getRotation(FormatBuilder builder) {
        return builder.rotation;
    }

    static int getPcmEncoding(FormatBuilder builder) {
        return builder.pcmEncoding;
    }

    static int getTileCountHorizontal(FormatBuilder builder) {
        return builder.tileCountHorizontal;
    }

    static int getTileCountVertical(FormatBuilder builder) {
        return builder.tileCountVertical;
    }

    static int getChannelCount(FormatBuilder builder) {
        return builder.channelCount;
    }

    static int getFrameRate(FormatBuilder builder) {
        return builder.frameRate;
    }

    static int getEncoderPadding(FormatBuilder builder) {
        return builder.encoderPadding;
    }

    static int getHeight(FormatBuilder builder) {
        return builder.height;
    }

    static int getStereoMode(FormatBuilder builder) {
        return builder.stereoMode;
    }

    static int getEncoderDelay(FormatBuilder builder) {
        return builder.encoderDelay;
    }

    static int getSampleType(FormatBuilder builder) {
        return builder.sampleType;
    }

    static int getSampleRate(FormatBuilder builder) {
        return builder.sampleRate;
    }

    static int getSelectionFlags(FormatBuilder builder) {
        return builder.selectionFlags;
    }

    static int getForced(FormatBuilder builder) {
        return builder.forced;
    }

    static int getBitrate(FormatBuilder builder) {
        return builder.bitrate;
    }

    /**
     * An untouched builder yields Long.MAX_VALUE here.
     */
    static long getSubsampleOffsetUs(FormatBuilder builder) {
        return builder.subsampleOffsetUs;
    }

    static SourceMetadata getSourceMetadata(FormatBuilder builder) {
        return builder.sourceMetadata;
    }

    static ColorSpec getColorInfo(FormatBuilder builder) {
        return builder.colorInfo;
    }

    /**
     * Setters assign without range checks, so passing -1 returns a field such as forced to its
     * unset default.
     */
    public final FormatBuilder setForced(int value) {
        this.forced = value;
        return this;
    }

    public final FormatBuilder setBitrate(int value) {
        this.bitrate = value;
        return this;
    }

    /**
     * Each call constructs a new TrackFormat from the current fields, so one builder can build
     * several formats with fields changed between calls.
     */
    public final TrackFormat build() {
        return new TrackFormat(this);
    }

    public final FormatBuilder setSourceMetadata(SourceMetadata value) {
        this.sourceMetadata = value;
        return this;
    }

    public final FormatBuilder setMetadata(String value) {
        this.metadata = value;
        return this;
    }

    /**
     * Passing 0 restores this field's initial value.
     */
    public final FormatBuilder setPcmEncoding(int value) {
        this.pcmEncoding = value;
        return this;
    }

    public final FormatBuilder setColorInfo(ColorSpec value) {
        this.colorInfo = value;
        return this;
    }

    public final FormatBuilder setTileCountHorizontal(int value) {
        this.tileCountHorizontal = value;
        return this;
    }

    public final FormatBuilder setTileCountVertical(int value) {
        this.tileCountVertical = value;
        return this;
    }

    public final FormatBuilder setPixelAspectRatio(float value) {
        this.pixelAspectRatio = value;
        return this;
    }

    public final FormatBuilder setChannelCount(int value) {
        this.channelCount = value;
        return this;
    }

    /**
     * Stores the id as decimal text, so 3 becomes "3"; this replaces any id set through setId, and
     * the later call of the two wins.
     */
    public final FormatBuilder setIdFromInt(int value) {
        this.id = Integer.toString(value);
        return this;
    }

    public final FormatBuilder setRoleFlags(int value) {
        this.roleFlags = value;
        return this;
    }

    public final FormatBuilder setWidth(int value) {
        this.width = value;
        return this;
    }

    public final FormatBuilder setRotation(int value) {
        this.rotation = value;
        return this;
    }

    public final FormatBuilder setCodecs(String value) {
        this.codecs = value;
        return this;
    }

    public final FormatBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public final FormatBuilder setContainerMimeType(String containerMimeType) {
        this.containerMimeType = containerMimeType;
        return this;
    }

    public final FormatBuilder setFrameRate(int value) {
        this.frameRate = value;
        return this;
    }

    public final FormatBuilder setDrmInitData(DrmData value) {
        this.drmInitData = value;
        return this;
    }

    public final FormatBuilder setEncoderPadding(int value) {
        this.encoderPadding = value;
        return this;
    }

    public final FormatBuilder setHeight(int value) {
        this.height = value;
        return this;
    }

    /**
     * 1.0f restores the initial scale; zero and negative values are stored as given.
     */
    public final FormatBuilder setScaleFactor(float value) {
        this.scaleFactor = value;
        return this;
    }

    /**
     * The array reference is kept as given, so later writes by the caller to the same array are
     * visible through this builder.
     */
    public final FormatBuilder setProjectionData(byte[] value) {
        this.projectionData = value;
        return this;
    }

    public final FormatBuilder setStereoMode(int value) {
        this.stereoMode = value;
        return this;
    }

    public final FormatBuilder setLanguage(String language) {
        this.language = language;
        return this;
    }

    public final FormatBuilder setEncoderDelay(int value) {
        this.encoderDelay = value;
        return this;
    }

    public final FormatBuilder setSampleType(int value) {
        this.sampleType = value;
        return this;
    }

    public final FormatBuilder setSampleRate(int value) {
        this.sampleRate = value;
        return this;
    }

    /**
     * Long.MAX_VALUE restores the unset offset.
     */
    public final FormatBuilder setSubsampleOffsetUs(long value) {
        this.subsampleOffsetUs = value;
        return this;
    }

    public final FormatBuilder setSelectionFlags(int value) {
        this.selectionFlags = value;
        return this;
    }

    /**
     * Any string, including null, is stored; null matches a fresh builder's id.
     */
    public final FormatBuilder setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * The list reference is kept as given; changes to the caller's list show through this builder
     * and its getter.
     */
    public final FormatBuilder setInitializationData(List list) {
        this.initializationData = list;
        return this;
    }

    /**
     * Starts from the field defaults declared above.
     */
    public FormatBuilder() {
    }

    /**
     * Copies each of the 31 fields from format, one assignment per field, so a fresh copy holds
     * the format's values. Initialization data and projection data are shared by reference, not
     * cloned. The access argument is not read.
     */
    FormatBuilder(TrackFormat format, BuilderAccess access) {
        this.id = format.id;
        this.label = format.label;
        this.containerMimeType = format.containerMimeType;
        this.sampleType = format.sampleType;
        this.width = format.width;
        this.height = format.height;
        this.codecs = format.codecs;
        this.drmInitData = format.drmInitData;
        this.metadata = format.metadata;
        this.language = format.language;
        this.frameRate = format.frameRate;
        this.initializationData = format.initializationData;
        this.colorInfo = format.colorInfo;
        this.subsampleOffsetUs = format.subsampleOffsetUs;
        this.bitrate = format.bitrate;
        this.channelCount = format.channelCount;
        this.pixelAspectRatio = format.pixelAspectRatio;
        this.stereoMode = format.stereoMode;
        this.scaleFactor = format.scaleFactor;
        this.projectionData = format.projectionData;
        this.sampleRate = format.sampleRate;
        this.sourceMetadata = format.sourceMetadata;
        this.rotation = format.rotation;
        this.encoderDelay = format.encoderDelay;
        this.encoderPadding = format.encoderPadding;
        this.tileCountHorizontal = format.tileCountHorizontal;
        this.tileCountVertical = format.tileCountVertical;
        this.roleFlags = format.roleFlags;
        this.selectionFlags = format.selectionFlags;
        this.forced = format.forced;
        this.pcmEncoding = format.pcmEncoding;
    }
}
