package baseverify;

/**
 * The zimInit answer as the loading screen takes it: the protocol, the ext params and the wish
 * config as JSON strings, or a server or network error code.
 */
public interface ZimInitCallback {
    void onSuccess(String protocol, String extParams, String wishConfigStr);

    void onServerError(String statusCode, String msg);

    void onError(String error, String msg);
}
