/*
 * RemoteClient's callback: onResponse(String) gets the reply text (null when the server answered
 * with an error status), onFailure(Throwable) a failure to reach the server or read its reply.
 */
package core_a.core_a.core_a.core_b.core_c.core_a;

public interface RemoteCallback {
    void onResponse(String content);

    void onFailure(Throwable t);
}
