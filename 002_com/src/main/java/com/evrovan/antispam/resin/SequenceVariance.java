package com.evrovan.antispam.resin;

/**
 * Running mean and variance of a sequence of samples (Welford's update); getVariance is the
 * population variance, 0 while no sample was added.
 */
public class SequenceVariance {
    private long count = 0;
    private double mean = 0.0;
    private double sumSquares = 0.0;

    public void addSample(double sample) {
        count++;
        double delta = sample - mean;
        mean += delta / count;
        // The mean must be updated first, since the old-mean delta is multiplied by the new-mean
        // delta. Samples 2 and 4 give mean 3, sumSquares 2, variance 1.
        sumSquares += delta * (sample - mean);
    }

    public double getVariance() {
        return count == 0 ? 0.0 : sumSquares / count;
    }
}
