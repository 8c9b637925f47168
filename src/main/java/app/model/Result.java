/*
 * Pairs a success flag with a message in two public fields.
 */
package app.model;

public class Result {
    public String message;
    public Boolean success;

    public Result(Boolean success, String message) {
        this.message = message;
        this.success = success;
    }
}
