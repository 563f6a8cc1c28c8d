package com.norvovik.edym.box;

/**
 * Indicates an invalid ID3 genre number.
 */
class InvalidGenreException extends Mp4ParseException {

    /**
     * The genre value is kept alongside the message for this exception.
     */
    private final int genreId;

    /**
     * Creates a new exception.
     * @param genreId the invalid genre
     */
    InvalidGenreException(int genreId) {
        super("Invalid ID3 genre: " + genreId);
        this.genreId = genreId;
    }

}
