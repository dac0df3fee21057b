package unnamed;

/**
 * One non-zero feature of a sparse vector: its 1-based index and value.
 */
public class FeatureNode {
	/**
	 * 1-based: Model ignores any index outside 1 to its weight count.
	 */
	final int index;
	final double value;

	public FeatureNode(int index, double value) {
		this.index = index;
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public double getValue() {
		return value;
	}
}
