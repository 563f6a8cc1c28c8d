package com.norvovik.edym.box;

/**
 * Indicates an invalid box type.
 */
class InvalidBoxTypeException extends Mp4ParseException {

    /** The invalid box type. */
    private final int type;

    /**
     * Creates a new exception.
     * @param type the invalid box type
     */
    InvalidBoxTypeException(int type) {
        super("Invalid type: " + type);
        this.type = type;
    }

    /**
     * This keeps the type value for callers that pass their own message.
     */
    InvalidBoxTypeException(int type, String message) {
        super(message);
        this.type = type;
    }

}
