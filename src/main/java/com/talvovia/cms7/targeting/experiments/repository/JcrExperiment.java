/*
 * Reads and writes one experiment's settings on a JCR node: user, state, start, stop and
 * last-update times, goal, persona, variants, context features and a persisted mu vector and sigma
 * matrix. getFeatures builds the feature list from the variants and persona plus context features
 * stored as strings. The summed length of that list, cached on first use, is the dimension that mu
 * and sigma must have, and stored values of any other size are replaced by a zero vector or a 0.5
 * diagonal matrix. The goal node is looked up once, when the object is built, and may be null.
 */
package com.talvovia.cms7.targeting.experiments.repository;

import com.talvovia.cms7.targeting.data.ExperimentVariantsImpl;
import com.talvovia.cms7.targeting.experiments.BooleanFeature;
import com.talvovia.cms7.targeting.experiments.CategoricalFeature;
import com.talvovia.cms7.targeting.experiments.ConstantFeature;
import com.talvovia.cms7.targeting.experiments.ExperimentComponent;
import com.talvovia.cms7.targeting.experiments.ExperimentState;
import com.talvovia.cms7.targeting.experiments.Feature;
import com.talvovia.cms7.targeting.experiments.ProductFeature;
import com.talvovia.cms7.targeting.experiments.model.FeatureReader;
import com.talvovia.cms7.targeting.experiments.repository.goal.PageGoalNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealMatrixFormat;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.RealVectorFormat;
import org.hippoecm.hst.core.jcr.RuntimeRepositoryException;
import org.hippoecm.repository.util.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an experiment node in the repository.
 */
public class JcrExperiment extends BaseNode {

    /**
     * Names of the properties read and written on the experiment node; GOAL holds the name of a
     * node under the goals folder.
     */
    public static final String USER = "user";
    public static final String STATE = "state";
    public static final String START_TIME = "startTime";
    public static final String STOP_TIME = "stopTime";
    public static final String LAST_UPDATE_TIME = "lastUpdateTime";
    public static final String MU = "mu";
    public static final String SIGMA = "sigma";
    public static final String VARIANTS = "variants";
    public static final String GOAL = "goal";
    public static final String FEATURES = "features";
    public static final String PERSONA = "persona";

    static final Logger log = LoggerFactory.getLogger(JcrExperiment.class);

    /**
     * Java runs this initializer right after BaseNode's constructor has assigned node, which is
     * why the constructor declares RepositoryException; it stays null when no usable goal is
     * configured.
     */
    private final PageGoalNode pageGoalNode = initPageGoalNode();
    /**
     * Boxed so that null means not yet computed; once set by getFeaturesLength it is reused for
     * the life of this object.
     */
    private Integer featuresLength;

    public JcrExperiment(final Node node) throws RepositoryException {
        super(node);
    }

    /**
     * The goal name is appended to a fixed folder path, so a goal value of signup resolves to
     * /targeting:targeting/targeting:goals/signup; a missing property or a missing node is only
     * logged and yields null.
     */
    private PageGoalNode initPageGoalNode() throws RepositoryException {
        if (!node.hasProperty(GOAL)) {
            log.warn("No goal/conversion  configured for experiment '{}'", node.getPath());
            return null;
        }
        final String goalNodeName = node.getProperty(GOAL).getString();
        String goalNodePath = "/targeting:targeting/targeting:goals/" + goalNodeName;

        if (!node.getSession().nodeExists(goalNodePath)) {
            log.warn("No existing goal/conversion  configured for experiment '{}'", node.getPath());
            return null;
        }
        Node goalNode = node.getSession().getNode(goalNodePath);
        return new PageGoalNode(goalNode);
    }

    public Node getNode() {
        return node;
    }

    public String getId() {
        return getNodeName();
    }

    public String getUser() {
        return getStringProperty(USER).orElse(null);
    }

    /**
     * A null user removes the property instead of storing a value, after which getUser returns
     * null.
     */
    public void setUser(final String user) throws RepositoryException {
        if (user == null) {
            if (node.hasProperty(USER)) {
                node.getProperty(USER).remove();
            }
        }
        else {
            node.setProperty(USER, user);
        }
    }

    public boolean isRunning() {
        return ExperimentState.RUNNING.equals(getState());
    }

    /**
     * A missing property falls back to UNKNOWN's string form, and a stored value that matches no
     * constant is logged and also mapped to UNKNOWN, so bad data here does not throw.
     */
    public ExperimentState getState() {
        final String stateString = getStringProperty(STATE).orElse(ExperimentState.UNKNOWN.toString());
        try {
            return ExperimentState.valueOf(stateString);
        } catch (IllegalArgumentException e) {
            log.warn("Property {} of node {} with value {} is invalid.",
                    STATE, getNodeIdentifier(), stateString, e);
            return ExperimentState.UNKNOWN;
        }
    }

    public void setState(final ExperimentState state) throws RepositoryException {
        node.setProperty(STATE, state.toString());
    }

    /**
     * Returns -1 when no start time is stored.
     */
    public long getStartTime() {
        return getTimeProperty(START_TIME, "start time");
    }

    public void setStartTime(long startTime) throws RepositoryException {
        setTimeProperty(START_TIME, startTime);
    }

    public long getStopTime() {
        return getTimeProperty(STOP_TIME, "stop time");
    }

    public void setStopTime(long stopTime) throws RepositoryException {
        setTimeProperty(STOP_TIME, stopTime);
    }

    public long getLastUpdateTime() {
        return getTimeProperty(LAST_UPDATE_TIME, "last update time");
    }

    /**
     * A negative time removes the property, so getLastUpdateTime reports -1 again, and removing a
     * property that is already absent is ignored.
     */
    public void setLastUpdateTime(long time) throws RepositoryException {
        if (time >= 0) {
            setTimeProperty(LAST_UPDATE_TIME, time);
        } else {
            try {
                node.getProperty(LAST_UPDATE_TIME).remove();
            } catch (PathNotFoundException ignore) {
            }
        }
    }

    /**
     * The stored text is parsed and kept only if its dimension equals the current feature length;
     * otherwise, or when reading fails, a zero vector of that length is returned, so a change in
     * variants or features makes the stored value unusable.
     */
    public RealVector getMu() {
        try {
            if (node.hasProperty(MU)) {
                final ArrayRealVector mu = RealVectorFormat.getInstance().parse(node.getProperty(MU).getString());
                if (mu.getDimension() == getFeaturesLength()) {
                    return mu;
                } else {
                    log.info("Persisted mu has incorrect dimension, returning 0 vector");
                }
            }
        } catch (RepositoryException e) {
            log.warn("Unable to read mu", e);
        }
        return new ArrayRealVector(getFeaturesLength());
    }

    /**
     * Written in RealVectorFormat's default text form, the same formatter getMu uses to parse it.
     */
    public void setMu(RealVector mu) throws RepositoryException {
        node.setProperty(MU, RealVectorFormat.getInstance().format(mu));
    }

    /**
     * The stored matrix is used only if it is square with a side equal to the feature length; any
     * other size, or a read failure, falls through to the default below.
     */
    public RealMatrix getSigma() {
        try {
            if (node.hasProperty(SIGMA)) {
                RealMatrix sigma = RealMatrixFormat.getInstance().parse(node.getProperty(SIGMA).getString());
                if (sigma.getRowDimension() == getFeaturesLength() && sigma.getColumnDimension() == getFeaturesLength()) {
                    return sigma;
                }
                else {
                    log.info("Persisted sigma has incorrect dimension, returning diagonal matrix");
                }
            }
        } catch (RepositoryException re) {
            log.warn("Unable to read sigma", re);
        }

        // The default covariance matrix: a diagonal matrix with a variance of 0.5 for every feature.
        final int length = getFeaturesLength();
        final Array2DRowRealMatrix sigma = new Array2DRowRealMatrix(length, length);
        for (int i = 0; i < length; i++) {
            sigma.setEntry(i, i, 0.5);
        }
        return sigma;
    }

    /**
     * Written in the text form that getSigma parses.
     */
    public void setSigma(RealMatrix sigma) throws RepositoryException {
        node.setProperty(SIGMA, RealMatrixFormat.getInstance().format(sigma));
    }

    /**
     * Persona defaults to null and variants to an empty list when their properties are absent; a
     * repository failure becomes an unchecked exception.
     */
    public ExperimentComponent getExperimentComponent()  {
        try {
            List<String> variants = new ArrayList<>();
            String persona = JcrUtils.getStringProperty(node, PERSONA, null);

            if (node.hasProperty(VARIANTS)) {
                final Value[] values = node.getProperty(VARIANTS).getValues();
                for (Value value : values) {
                    variants.add(value.getString());
                }
            }
            return new ExperimentComponent(persona, variants);
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException("Unable to read component variants from experiment node", e);
        }
    }


    public PageGoalNode getPageGoalNode() {
        return pageGoalNode;
    }

    List<String> getVariants() {
        return getExperimentComponent().getVariants();
    }

    /**
     * Determine the feature vector for this component
     *
     * Here, we are creating the product space between variants and context.
     * The result holds a constant feature, the variant features, the context
     * features and the product of each variant feature with each context feature.
     *
     * @return a List with the feature components
     */
    public List<? extends Feature> getFeatures() {
        List<Feature> variantSetFeatures = getVariantFeatures();
        List<Feature> contextFeatures = getContextFeatures();

        // The capacity equals the final size: 1 constant, v variant features, c context features
        // and v*c products give (v+1)*(c+1), so one variant feature and two context features give
        // 1+1+2+2 = 6.
        List<Feature> features = new ArrayList<>((variantSetFeatures.size() + 1) * (contextFeatures.size() + 1));

        // The constant feature appears in each vector
        features.add(new ConstantFeature());

        features.addAll(variantSetFeatures);
        features.addAll(contextFeatures);

        // Now compute the variant/context product vector
        for (Feature variantSetFeature : variantSetFeatures) {
            // With no variant features this loop adds nothing, leaving only the constant and the
            // context features.
            for (Feature contextFeature : contextFeatures) {
                features.add(new ProductFeature(Arrays.asList(variantSetFeature, contextFeature)));
            }
        }

        return features;
    }

    private List<Feature> getVariantFeatures() {
        List<Feature> variantSetFeatures = new LinkedList<>();
        ExperimentComponent experimentComponent = getExperimentComponent();
        List<String> variants = experimentComponent.getVariants();

        // No variants means no variant feature at all, so getFeatures then holds no product
        // features.
        if (variants.isEmpty()) {
            return Collections.emptyList();
        }

        // Convert to string representation
        final List<String> expvars =
                variants.stream().map(v -> ExperimentVariantsImpl.join(getId(), v)).sorted().collect(Collectors.toList());

        // Each variant is joined with the experiment id, and sorting makes the category order
        // independent of the order stored in the variants property.
        final CategoricalFeature variantsFeature = new CategoricalFeature("experimentSelectedVariantList", expvars);
        final Feature variantSetFeature;
        // Any persona other than hippo-default, including a null one, is crossed with the variant
        // categories through a boolean persona feature; for hippo-default the categorical feature
        // is used on its own.
        if (!"hippo-default".equals(experimentComponent.getPersona())) {
            variantSetFeature = new ProductFeature(
                    Arrays.asList(
                            new BooleanFeature("personaIdScores.id", experimentComponent.getPersona()),
                            variantsFeature
                    )
            );
        } else {
            variantSetFeature = variantsFeature;
        }
        // This method returns at most one variant-set feature.
        variantSetFeatures.add(variantSetFeature);
        return variantSetFeatures;
    }

    /**
     * Get the context features of this experiment
     *
     * @return the context features
     */
    public List<Feature> getContextFeatures()  {
        List<Feature> contextFeatures = new LinkedList<>();
        try {
            // Each stored string is parsed by FeatureReader in stored order; on a read or parse
            // failure the error is logged and the features parsed before it are still returned.
            if (node.hasProperty(FEATURES)) {
                final FeatureReader reader = new FeatureReader();
                final Value[] featuresValues = node.getProperty(FEATURES).getValues();
                for (Value featureValue : featuresValues) {
                    final String featureString = featureValue.getString();
                    final Feature feature = reader.readFeature(featureString);
                    contextFeatures.add(feature);
                }
            }
        } catch (RepositoryException | IOException e) {
            log.warn("Unable to read features", e);
        }
        return contextFeatures;
    }


    /**
     * Sums Feature::length over getFeatures, so the dimension counts each feature's length, not
     * the number of features.
     */
    private int getFeaturesLength() {
        if (featuresLength == null) {
            featuresLength = getFeatures().stream().mapToInt(Feature::length).sum();
        }
        return featuresLength;
    }


    /**
     * Unlike initPageGoalNode, this throws the JCR exception when the goal property is missing.
     */
    public String getGoalId() throws RepositoryException {
        return node.getProperty(GOAL).getString();
    }
}
