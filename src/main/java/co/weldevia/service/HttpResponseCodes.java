package co.weldevia.service;

/**
 * This class contain the Http Response Codes
 */
public interface HttpResponseCodes {
    /**
     * Plain HTTP status values for comparing against a response's status code.
     */
    int CREATED = 201;
    int NO_CONTENT = 204;
    int UN_AUTHORIZE = 401;
    int NOT_FOUND = 404;
    int OK = 200;
}
