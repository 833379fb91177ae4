package com.talvovia.cms7.targeting.experiments.model;

import java.util.Random;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.special.Erf;

/**
 * Bayesian probit model of conversion, with weights distributed as a multivariate normal
 * distribution with mean mu and covariance sigma.
 */
public class Model {

    private static final double SQRT_2 = Math.sqrt(2);
    private static final double SQRT_PI_2 = Math.sqrt(Math.PI / 2);
    private static final RealDistribution NORMAL_DISTRIBUTION = new NormalDistribution();

    private final RealVector mu;
    private final RealMatrix sigma;

    private RealMatrix choleskyLower;


    public Model(RealVector mu, RealMatrix sigma) {
        if (mu.getDimension() != sigma.getColumnDimension() || mu.getDimension() != sigma.getRowDimension()) {
            throw new IllegalArgumentException("incompatible dimensions");
        }
        this.mu = mu;
        this.sigma = sigma;
    }

    /**
     * Starts with all-zero weights and independent weights of variance 0.5 each.
     */
    public Model(int featureSize) {
        this(new ArrayRealVector(featureSize),
                MatrixUtils.createRealIdentityMatrix(featureSize).scalarMultiply(0.5));
    }


    public RealVector getMu() {
        return mu;
    }

    public RealMatrix getSigma() {
        return sigma;
    }

    /**
     * Samples a weight vector from the distribution of the model.
     *
     * @param random   the random number generator
     * @return the sampled weight vector
     */
    public RealVector sampleWeights(final Random random) {
        // sample elements from a unit normal distribution
        RealVector vector = mu.map(x -> NORMAL_DISTRIBUTION.inverseCumulativeProbability(random.nextDouble()));

        // transform to multi-dimensional normal distribution
        return choleskyLower().operate(vector).add(mu);
    }

    /**
     * One Bayesian probit update from a single observation; this model is unchanged and a new one
     * is returned.
     */
    public Model train(boolean converted, RealVector featureVector) {
        double factor = converted ? 1 : -1;

        RealVector sw = sigma.operate(featureVector);
        // Variance of the latent score x'w plus 1 for the probit noise; for x = (1) and sigma =
        // 0.5 this is 1.5.
        double sSqr = 1 + sw.dotProduct(featureVector);
        double s = Math.sqrt(sSqr);

        // Standardised margin; negating it for a non-conversion lets one formula serve both
        // outcomes.
        double t = factor * mu.dotProduct(featureVector) / s;

        double v = v_t(t);

        // d(mu) = factor * v / s * (sigma x)
        RealVector deltaMu = sw.mapMultiply(factor * v / s);
        RealVector newMu = mu.add(deltaMu);

        // d(sigma) = -v (v + t) / sSqr * (sigma x)(sigma x)'
        RealMatrix deltaSigma = sw.outerProduct(sw).scalarMultiply(-v * (v + t) / sSqr);
        RealMatrix newSigma = sigma.add(deltaSigma);

        return new Model(newMu, newSigma);
    }

    @Override
    public String toString() {
        return "{mu: " + mu + ", sigma:" + sigma + '}';
    }

    /**
     * Computed on first use and cached; the field is unguarded, so concurrent first calls may each
     * compute it.
     */
    private RealMatrix choleskyLower() {
        if (choleskyLower == null) {
            // sigma needs to be a symmetric matrix for the Cholesky decomposition to work, so just average with the
            // transpose to mimic the "real" sigma
            RealMatrix sym = sigma.add(sigma.transpose());
            choleskyLower = new CholeskyDecomposition(sym.scalarMultiply(0.5)).getL();
        }
        return choleskyLower;
    }

    // ratio of the standard normal density to the standard normal cumulative distribution at t
    private double v_t(double t) {
        // Equals 2 times density over CDF divided by 2; at t = 0 this is 1 / 0.5 * 0.399 ≈ 0.798.
        return Math.exp (-0.5 * t*t) / (SQRT_PI_2 * Erf.erfc(-t / SQRT_2));
    }

}
