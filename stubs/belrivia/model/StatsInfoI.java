// Stand-in for the Belrivia server's client: the concrete StatsInfo.
package belrivia.model;

public class StatsInfoI extends StatsInfo {
}
