/*
 * Holds the state of one locomotive decoder: a four-byte identifier, speed, direction, a control
 * flag and 32 function slots, each with an icon value, raw value, flag, duration and on/off state.
 * The constructor gives every field a default, and the setters then take values parsed elsewhere.
 * decodeAddress turns a hex address string into a number whose valid range depends on the
 * protocol, so setProtocol has to run before decodeAddress. getIconName maps a slot's stored value
 * to an icon file name.
 */
package mjw.remotecs2;

import unnamed.ScreenUtils;

/**
 * Info about a loco containing functions, address and speed.
 */
public class Decoder {

    /**
     * Always four bytes; a shorter input is right-aligned into it by the constructor.
     */
    private byte[] data = new byte[4];

    private String protocol ;

    private int speed ;

    private String uuid ;

    private String label ;

    private int symbol ;

    private int decodedAddress ;

    private String traction ;

    private String comment ;

    private String imageName ;

    private byte[] functionValues ;

    private byte[] rawValues ;

    private byte[] functionDuration ;

    private int[] functionState ;

    private int[] functionFlag ;

    private int direction ;

    private boolean hasControl ;

    private int maxSpeed ;

    public Decoder(byte[] data, String label, String uuid) {

        for (int i=0; i<4; i++) {
            this.data[i] = 0;
        }
        // Copies from the last byte backwards, so {0x12, 0x34} becomes {0, 0, 0x12, 0x34}; the
        // input must hold at most four bytes or the target index runs below zero.
        if (data != null) {
            int k = data.length-1;
            for (int i = (this.data.length - 1); k >= 0; i--) {
                this.data[i] = data[k--];
            }
        }

        this.uuid = uuid ;
        this.label = label;

        // Each per-function array has 32 slots, so every n passed to the function accessors must
        // lie in 0..31.
        functionValues = new byte[32];
        rawValues = new byte[32];
        functionFlag = new int[32];
        functionDuration = new byte[32];
        functionState = new int[32];

        direction = 0 ;
        hasControl = false ;

        protocol = "";
        imageName = "";
        comment = "";
        symbol = 0 ;

        decodedAddress = 0;
        maxSpeed = 120;

        traction = "";

        for (int i=0; i<functionValues.length; i++) {
            functionState[i] = 0 ;
            functionValues[i] = 0;
            rawValues[i] = 0;
            functionFlag[i] = 0 ;
            functionDuration[i] = 0;
        }
    }

    /**
     * Keeps the unaltered byte in rawValues. Shifting the sign-extended byte right by eight gives
     * 0xff only when its top bit is set, so for (byte) 0x85 the flag is set and the stored value
     * becomes 0x05.
     */
    void setFunctionValue(int n, byte value) {
        rawValues[n] = value ;
        byte flag  = (byte) (value >> 8) ;
        if (flag == (byte) 0xff) {
            value = (byte) (value & 0x7f) ;
            functionFlag[n] = 1 ;
        }
        functionValues[n] = value ;
    }

    /**
     * Returns an empty name for values below 1 and for 113..149; otherwise the number is padded to
     * two digits, e.g. value 5 switched on gives FktIcon_a_ge_05.png and value 42 switched off
     * gives FktIcon_i_we_42.png.
     */
    String getIconName(int n, boolean isOn) {
        byte value = functionValues[n] ;
        if (value < 1) {
            return "";
        }

        if (value > 112 && value < 150) {
            return "";
        }
        if (value > 173) {
            return "";
        }

        String code = "FktIcon_a_ge";
        if (!isOn) {
            code = "FktIcon_i_we";
        }

        String valueAsString = String.valueOf(value);
        if (valueAsString.length() < 2) {
            code += "_0";
        } else {
            code += "_";
        }

        code = code + valueAsString + ".png";

        return code;
    }

    void decodeAddress(String code) {
        // Resetting first means an empty result, an out-of-range value or any exception leaves the
        // address at 0.
        decodedAddress = 0 ;
        byte[] bytes ;
        try {
            // code is a hex string with a 0x prefix
            bytes = ScreenUtils.hexToBytes(code.substring(2)) ;
            if (bytes == null || bytes.length <= 0) {
                return;
            }

            // Protocols containing "dcc" read the bytes unsigned and allow 1..9999. Any other
            // protocol, including the empty default, uses only the last byte as a signed value and
            // allows 1..80, so 0x50 gives 80 while 0x51 or 0x90 gives 0.
            if (protocol.contains("dcc")) {
                if (bytes.length > 1) {
                    decodedAddress = ScreenUtils.bytesToInt(bytes) ;
                }
                else {
                    decodedAddress = ScreenUtils.toUnsignedInt(bytes[bytes.length - 1]) ;
                }
                if (decodedAddress < 1 || decodedAddress > 9999) {
                    decodedAddress = 0 ;
                }
            }
            else {
                decodedAddress = bytes[bytes.length - 1] ;
                if (decodedAddress < 1 || decodedAddress > 80) {
                    decodedAddress = 0;
                }
            }

        } catch (Exception e) {
            // ignore
        }
    }

    void setHasControl(boolean hasControl) {
        this.hasControl = hasControl ;
    }

    int getSpeed() {
        return speed;
    }

    void setSpeed(int speed) {
        this.speed = speed;
    }

    int getDirection() {
        return direction;
    }

    void setDirection(int direction) {
        this.direction = direction ;
    }

    void setFunctionState(int n, int value) {
        functionState[n] = value;
    }

    void setFunctionDuration(int n, byte value) {
        functionDuration[n] = value;
    }

    int getFunctionFlag(int n) {
        return functionFlag[n] ;
    }

    int getDecodedAddress() {
        return decodedAddress;
    }

    byte getFunctionDuration(int n) {
        return functionDuration[n];
    }

    byte getFunctionValue(int n) {
        return functionValues[n];
    }

    String getImageName() {
        return imageName;
    }

    String getLabel() {
        return label;
    }

    int getMaxSpeed() {
        return maxSpeed;
    }

    String getProtocol() {
        return protocol;
    }

    byte[] getData() {
        return data;
    }

    /**
     * A function counts as on for any positive state.
     */
    boolean isFunctionOn(int n) {
        return functionState[n] > 0 ;
    }

    String getTraction() {
        return traction;
    }

    boolean hasControl() {
        return hasControl;
    }

    void setImageName(String imageName) {
        this.imageName = imageName;
    }

    void setTraction(String traction) {
        this.traction = traction;
    }

    void setLabel(String label) {
        this.label = label;
    }

    void setComment(String comment) {
        this.comment = comment;
    }

    void setSymbol(int symbol) {
        this.symbol = symbol;
    }

    void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    void setProtocol(String protocol) {
        this.protocol = protocol ;
    }

}
