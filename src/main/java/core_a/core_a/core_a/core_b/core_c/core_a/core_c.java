/*
 * RemoteClient's callback: core_a(String) gets the reply text (null when the server answered with
 * an error status), core_a(Throwable) a failure to reach the server or read its reply.
 */
package core_a.core_a.core_a.core_b.core_c.core_a;

public interface core_c {
    void core_a(String content);

    void core_a(Throwable t);
}
