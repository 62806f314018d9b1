// Stand-in for the Belrivia server's client: the concrete DimensionOrder.
package belrivia.model;

public class DimensionOrderI extends DimensionOrder {
}
