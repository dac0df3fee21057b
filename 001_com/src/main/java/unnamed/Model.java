package unnamed;

/**
 * A linear model: the weighted sum of a sparse vector's values plus a bias.
 */
public class Model {
	final double[] weights;
	final double bias;

	/** weights[i] is the weight of feature index i + 1. */
	public Model(double[] weights, double bias) {
		this.weights = weights;
		this.bias = bias;
	}

	public double predict(FeatureNode[] nodes) {
		double sum = bias;
		for (FeatureNode node : nodes) {
			// An index outside 1..weights.length adds nothing, so an empty vector predicts the
			// bias alone.
			if (node.getIndex() >= 1 && node.getIndex() <= weights.length)
				sum += weights[node.getIndex() - 1] * node.getValue();
		}
		return sum;
	}
}
