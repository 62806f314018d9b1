// Stand-in for the Belrivia server's client: who a session belongs to.
package belrivia.sys;

public class EventContext {
    public final String userName;
    public final long userId;

    public EventContext(String userName, long userId) {
        this.userName = userName;
        this.userId = userId;
    }
}
