/*
 * Analyses one series of doubles that is held in the data list. On construction, NaN gaps can be
 * filled from moving averages. getChanges finds change points by recursive CUSUM segmentation,
 * where a segment is split only when a shuffle-based confidence test passes. It then filters the
 * points by separability and mean shift, and pairs the means on each side through partitionData.
 * getPeaks scores each point against its neighbours within a window, and trimExtremes rewrites the
 * peaks and troughs it finds in place. Partitions are subList views of data, so a trim changes
 * what every later analysis reads.
 */
package com.daldatix.math.TimeSeriesAnalysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.math3.util.Pair;

public class TimeSeriesAnalyser {
    /**
     * A percentage compared with getConfidence's 0–100 result; a segment is split only when more
     * than 97.5% of shuffles give a smaller CUSUM range.
     */
    private static final double CONFIDENCE_LEVEL = 97.5;
    /**
     * With 0 the convenience getters never run checkMeanShift, which needs minShift > 0.
     */
    private static final double MEAN_SHIFT_SIZE = 0;

    /**
     * The separability loop keeps trimming only while both partitions hold more than 5 values.
     */
    private static final int MIN_PARTITION_SIZE = 5;
    /**
     * A fraction of the series; more NaNs than this makes interpolate return an empty list.
     */
    private static final double MAX_MISSING_VALS = 0.3;

    private List<Double> data = new ArrayList<Double>();

    /**
     * Running mean over at most period values, with the sum updated on each add and evict.
     * Example: period 3, then 1,2,3,4 leaves window 2,3,4, sum 9, average 3.
     */
    class MovingAverage {

        private final Queue<Double> window = new LinkedList<Double>();
        private final int period;
        private double sum;

        public MovingAverage(int period) {
            assert period > 0 : "Period must be a positive integer";
            this.period = period;
        }
        public void nextNum(double num) {
            sum += num;
            window.add(num);
            // Evicting the oldest value once the window exceeds period keeps sum equal to the
            // window's total.
            if (window.size() > period) {
                sum -= window.remove();
            }
        }
        public double getAvg() {
            if (window.isEmpty()) {
                return Double.NaN; // technically, average is undefined
            }
            return sum / window.size();
        }
    }

    /**
     * Returns the field itself, so changes made through it reach every later analysis.
     */
    public List<Double> getData() {
        return data;
    }

    /**
     * Without interpolation the caller's list is kept, so trimExtremes writes into the caller's
     * list.
     */
    public TimeSeriesAnalyser(List<Double> data, boolean doInterpolation) {
        if (doInterpolation) {
            this.data = interpolate(data);
        } else {
            this.data = data;
        }
    }

    /**
     * Each NaN is imputed by a forward and a backward moving-average pass, and the two estimates
     * are averaged when both exist. Example: [1,2,NaN,4] gives forward 1.5 and backward 4, so
     * 2.75.
     */
    private List<Double> interpolate(List<Double> data) {
        List<Double> result = new ArrayList<Double>();
        // Double.equals treats NaN as equal to NaN, so frequency counts the NaN entries.
        int missingPointCount = Collections.frequency(data, Double.NaN);

        // Example: 10 points with 4 NaNs gives 4 > 3, so an empty result.
        if (missingPointCount > MAX_MISSING_VALS * data.size()) {
            return result; // means no data to work with
        } else if (missingPointCount > 0) {
            Map<Integer, Double> forwardImputedVals = calculateMissingValues(data, true);
            Map<Integer, Double> backwardImputedVals = calculateMissingValues(data, false);

            for (int i=0; i<data.size(); i++) {
                if (forwardImputedVals.containsKey(i) && backwardImputedVals.containsKey(i)) {
                    result.add((forwardImputedVals.get(i) + backwardImputedVals.get(i)) / 2);
                } else if (forwardImputedVals.containsKey(i)) {
                    result.add(forwardImputedVals.get(i));
                } else if (backwardImputedVals.containsKey(i)) {
                    result.add(backwardImputedVals.get(i));
                } else {
                    // Real values, and any NaN that neither pass could fill, are copied unchanged.
                    result.add(data.get(i));
                }
            }
        } else {
            result.addAll(data);
        }
        return result;
    }

    public TimeSeriesAnalyser(List<Double> data) {
        this(data, true);
    }

    /**
     * Walks the data in one direction with a 5-value window and feeds each imputed value back into
     * the average, so runs of gaps are filled from earlier estimates. Example forward
     * [2,4,NaN,NaN]: both gaps get 3. Keys are original indices.
     */
    private Map<Integer, Double> calculateMissingValues(List<Double> data, boolean forwards) {
        Map<Integer, Double> missingValues = new HashMap<Integer, Double>();

        final int maxPartitionSize = 5;
        MovingAverage movingAverage = new MovingAverage(maxPartitionSize);

        for (int i=0; i<data.size(); i++) {
            // The backward pass mirrors i, so the map keys still match positions in data.
            int index = forwards ? i : data.size() - 1 - i;
            if (data.get(index).equals(Double.NaN)) {
                double imputedValue = movingAverage.getAvg();
                // A NaN average means no real value has been seen yet in this direction, so the
                // index is left out and nothing enters the window.
                if (!new Double(imputedValue).equals(Double.NaN)) {
                    missingValues.put(index, imputedValue);
                    movingAverage.nextNum(imputedValue);
                }
            } else {
                movingAverage.nextNum(data.get(index));
            }
        }
        return missingValues;
    }

    public static double sum(Collection<Double> data) {
        double sum = 0.0;
        for (double val : data) {
            sum += val;
        }
        return sum;
    }

    public static double mean(Collection<Double> data) {
        if (data.size() == 0) {
            return Double.NaN;
        }
        double sum = sum(data);
        return sum / data.size();
    }

    /**
     * Sample variance, dividing by n-1; a single element yields 0/0 = NaN. Example [1,3]: squared
     * deviations total 2, divided by 1 gives 2.
     */
    public static double variance(Collection<Double> data) {
        if (data.size() == 0) {
            return Double.NaN;
        }
        double avg = mean(data);
        double sum = 0.0;
        for (double val : data) {
            sum += (val - avg) * (val - avg);
        }
        return sum / (data.size() - 1);
    }

    public static double standardDeviation(Collection<Double> data) {
        return Math.sqrt(variance(data));
    }

    /**
     * Weights are normalised by their total and must be at least as long as data. Example: data
     * [1,3] with weights [1,3] gives 0.25 + 2.25 = 2.5.
     */
    public static double weightedMean(List<Double> data, List<Double> weights) {
        if (data.size() == 0) {
            return Double.NaN;
        }
        double weightsSum = sum(weights);
        double retVal = 0.0;
        for (int i = 0; i < data.size(); i++) {
            retVal += data.get(i) * (weights.get(i) / weightsSum);
        }
        return retVal;
    }

    /**
     * CUSUM of deviations from the mean, starting at 0, so the result is one element longer than
     * the input. Entry k follows the first k points, which makes k the boundary between data[0..k)
     * and data[k..). Example [1,3]: [0,-1,0].
     */
    public List<Double> getCumsums(List<Double> data) {
        Double seriesAverage = mean(data);
        List<Double> csums = new ArrayList<Double>();
        csums.add(0.0);
        for (int i = 0; i < data.size(); i++) {
            csums.add(data.get(i) - seriesAverage + csums.get(i));
        }
        return csums;
    }

    /**
     * The convenience variants require separability and use minShift 0.
     */
    public Map<Integer, Pair<Double, Double>> getChanges() {
        return getChanges(null, true, MEAN_SHIFT_SIZE);
    }

    public Map<Integer, Pair<Double, Double>> getJumps() {
        return getChanges(true, true, MEAN_SHIFT_SIZE);
    }

    public Map<Integer, Pair<Double, Double>> getDrops() {
        return getChanges(false, true, MEAN_SHIFT_SIZE);
    }

    /**
     * Segments the series twice, once for any direction and once for the requested one, and each
     * run draws its own shuffles. The undirected points are filtered and valued; only keys that
     * also appear in the directional run are kept, each mapped to (left mean, right mean).
     */
    public Map<Integer, Pair<Double, Double>> getChanges(Boolean direction,
                                                         boolean separable, double minShift) {
        List<Integer> changePoints = new ArrayList<Integer>();
        List<Integer> changePointsWithDirection = new ArrayList<Integer>();

        // direction=false - relevant change points are a decrease
        // direction=null - relevant change points are any change
        // direction=true - relevant change points are an increase

        // Compute change points for all directions and filter by the requested direction later on
        changePoints = getChangePoints(data, changePoints, 0, null);
        changePointsWithDirection = getChangePoints(data, changePointsWithDirection, 0, direction);

        // Recursion adds a parent split before its children, but partitionData needs ascending
        // boundaries.
        Collections.sort(changePoints);
        Collections.sort(changePointsWithDirection);
        changePoints = checkChangePoints(changePoints, separable, minShift);

        // n sorted points give n+1 partitions, and so n adjacent pairs, one per point in the same
        // order.
        List<Pair<Double, Double>> changeValues = getChangeValues(changePoints);
        assert changePoints.size() == changeValues.size();

        Map<Integer, Pair<Double, Double>> changes = new HashMap<Integer, Pair<Double, Double>>();
        for (int i = 0; i < changePoints.size(); i++) {
            changes.put(changePoints.get(i), changeValues.get(i));
        }
        // retainAll on the key set removes the matching entries from the map itself.
        changes.keySet().retainAll(changePointsWithDirection);
        return changes;
    }

    /**
     * Scores each index in [windowSize, size-windowSize) by its largest rise (or dip for troughs)
     * over the neighbours within the window. Edge positions keep a score of 0 but still count
     * towards the mean and standard deviation.
     */
    public List<Integer> getPeaks(boolean troughs, int windowSize,
                                  double stringency, boolean twoSided) {
        // Only seeds scores with 0.0 at every position.
        double[] zeros = new double[data.size()];
        List<Double> scores = new ArrayList<Double>();
        for (double d : zeros) scores.add(d);

        for (int i = windowSize; i < scores.size() - windowSize; i++) {
            double maxLeft, maxRight;
            if (!troughs) {
                maxLeft = data.get(i) - data.get(i - 1);
                maxRight = data.get(i) - data.get(i + 1);
                for (int j = 2; j <= windowSize; j++) {
                    if (data.get(i) - data.get(i - j) > maxLeft) {
                        maxLeft = data.get(i) - data.get(i - j);
                    }
                    if (data.get(i) - data.get(i + j) > maxRight) {
                        maxRight = data.get(i) - data.get(i + j);
                    }
                }
            } else /* hunting for troughs */ {
                maxLeft = data.get(i - 1) - data.get(i);
                maxRight = data.get(i + 1) - data.get(i);
                for (int j = 2; j <= windowSize; j++) {
                    if (data.get(i - j) - data.get(i) > maxLeft) {
                        maxLeft = data.get(i - j) - data.get(i);
                    }
                    if (data.get(i + j) - data.get(i) > maxRight) {
                        maxRight = data.get(i + j) - data.get(i);
                    }
                }
            }

            if (twoSided) {
                // Two-sided takes the side with the smaller magnitude, so the point must stand out
                // on both sides; one-sided averages the sides. Example: left 4, right 1 gives 1 or
                // 2.5.
                scores.set(i, (Math.abs(maxLeft) < Math.abs(maxRight))? maxLeft : maxRight);
            } else {
                scores.set(i, 0.5 * (maxRight + maxLeft));
            }
        }

        double mean = mean(scores);
        double standardDeviation = standardDeviation(scores);
        ArrayList<Integer> peakLocations = new ArrayList<Integer>();
        for (int i=0; i<scores.size(); i++) {
            // Keeps positive scores that exceed the mean by more than stringency standard
            // deviations.
            if (scores.get(i) > 0 && scores.get(i) - mean > stringency*standardDeviation) {
                peakLocations.add(i);
            }
        }

        ArrayList<Integer> toPrune = new ArrayList<Integer>();
        // Indices are ascending because they were collected in index order. A neighbouring pair
        // closer than windowSize loses the one whose data value is not greater.
        for (int i=0; i<peakLocations.size()-1; i++) {
            int peak1 = peakLocations.get(i);
            int peak2 = peakLocations.get(i+1);
            int weakerPeak;
            if (peak2 - peak1 < windowSize) {
                if (data.get(peak2) > data.get(peak1)) {
                    weakerPeak = peak1;
                } else {
                    weakerPeak = peak2;
                }
                toPrune.add(weakerPeak);
            }
        }
        peakLocations.removeAll(toPrune);
        return peakLocations;
    }

    /**
     * Peaks come first, then troughs; the combined list is not sorted.
     */
    public List<Integer> getExtremes(int windowSize, double stringency, boolean twoSided) {
        List<Integer> extremes = new ArrayList<Integer>();
        List<Integer> peaks = getPeaks(false, windowSize, stringency, twoSided);
        for (int i = 0; i < peaks.size(); i++) {
            extremes.add(peaks.get(i));
        }

        List<Integer> troughs = getPeaks(true, windowSize, stringency, twoSided);
        for (int i = 0; i < troughs.size(); i++) {
            extremes.add(troughs.get(i));
        }
        return extremes;
    }

    /**
     * Every extreme's window is replaced by a straight line between the points windowSize away on
     * each side. Extremes are found once before any edit, so overlapping windows take endpoints
     * already rewritten. Example: 2 and 6 four steps apart give interior values 3,4,5.
     */
    public void trimExtremes(int windowSize, int stringency) {
        List<Integer> extremes = getExtremes(windowSize, stringency, true);

        for (int index : extremes) {
            int startIndex = index - windowSize, endIndex = index + windowSize;
            // getPeaks returns only indices from windowSize to size-windowSize-1, so both
            // endpoints exist.
            double startPoint = data.get(startIndex), endPoint = data.get(endIndex);
            double gradient = (endPoint - startPoint) / (endIndex - startIndex);
            for (int i = startIndex + 1; i < endIndex; i++) {
                // straight line between start and end
                data.set(i, startPoint + gradient*(i - startIndex));
            }
        }
    }

    public Boolean isFlapping() {
        return isFlapping(2);
    }

    /**
     * Expects values of ±1 and counts sign switches among the non-NaN values; two switches make
     * one flap. Returns null when under 90% of values are present. Example 1,-1,1,-1: 3 switches,
     * round(1.5)=2, so numFlaps 2 gives true.
     */
    public Boolean isFlapping(int numFlaps) {
        List<Double> notNanData = new ArrayList<Double>();
        for (double d : data) {
            if (!Double.isNaN(d)) notNanData.add(d);
        }

        if (((double) notNanData.size()) / data.size() < 0.9) {
            return null;
        }

        double switchCount = 0;
        for (int i = 1; i < notNanData.size(); i++) {
            assert Math.abs(notNanData.get(i-1)) == 1.0 && Math.abs(notNanData.get(i)) == 1.0;
            if (notNanData.get(i-1)*notNanData.get(i) == -1) {
                switchCount++;
            }
        }

        return Math.round(switchCount / 2) >= numFlaps;
    }

    /**
     * Binary segmentation: when the confidence test passes, split at the largest absolute CUSUM
     * and recurse on both halves. offset turns local indices into positions in the full series.
     * Segments under 10 points stop the recursion, and results accumulate in the list that is
     * passed in.
     */
    private List<Integer> getChangePoints(List<Double> data, List<Integer> changePoints,
                                          int offset, Boolean direction) {
        // direction=false - relevant change points are a decrease
        // direction=null - relevant change points are any change
        // direction=true - relevant change points are an increase
        if (data.size() < 10) {
            return changePoints;
        }

        Double confidence = getConfidence(data);
        if (confidence > CONFIDENCE_LEVEL) {
            List<Double> cumsums = getCumsums(data);

            int maxIndex = getIndexOfMax(cumsums);

            double cumsum = cumsums.get(maxIndex);
            double previousCumsum = cumsums.get(maxIndex-1);
            double nextCumsum = cumsums.get(maxIndex+1);

            // The CUSUM dips at a local minimum when values below the mean precede values above
            // it, which marks a rise in level.
            boolean isIncrease = cumsum < previousCumsum && cumsum < nextCumsum;

            if ((direction == null) || (isIncrease == direction)) {
                changePoints.add(maxIndex + offset);
            }

            // Both halves are searched whether or not this point matched, so nested changes in the
            // requested direction are still found.
            getChangePoints(data.subList(0, maxIndex), changePoints, offset, direction);
            getChangePoints(data.subList(maxIndex, data.size()), changePoints,
                    offset + maxIndex, direction);
        }
        return changePoints;
    }

    /**
     * Permutation test: returns the percentage of 1000 shuffles whose CUSUM range is strictly
     * below the original's. Example: 990 smaller gives 99.0.
     */
    private Double getConfidence(List<Double> data) {
        List<Double> cumsumOriginal = getCumsums(data);
        // Range of cumulative sum original series
        Double rangeOriginal = Collections.max(cumsumOriginal) - Collections.min(cumsumOriginal);
        int iterations = 1000; // 1000 iterations give a confidence resolution of 0.1%

        // Just doing here iterations random permutations and find the range of the
        // cumulative sum of these permutations.
        List<List<Double>> shuffledSamples = new ArrayList<List<Double>>();
        for (int i = 0; i < iterations; i++) {
            List<Double> dataCopy = new ArrayList<Double>(data);
            // Collections.shuffle uses its default random source, so results can differ between
            // calls.
            Collections.shuffle(dataCopy);
            shuffledSamples.add(dataCopy);
        }

        List<List<Double>> shuffledCumsums = new ArrayList<List<Double>>();
        for (List<Double> shuffledSample : shuffledSamples) {
            shuffledCumsums.add(getCumsums(shuffledSample));
        }

        List<Double> ranges = new ArrayList<Double>();
        for (List<Double> cumsum : shuffledCumsums) {
            ranges.add(Collections.max(cumsum) - Collections.min(cumsum));
        }

        int n = 0;
        for (int i = 0; i < ranges.size(); i++) {
            if (rangeOriginal > ranges.get(i)) {
                n++;
            }
        }
        return ((double) n / iterations) * 100;
    }

    /**
     * indexOf returns the first position of the largest absolute value, so ties go to the earliest
     * index.
     */
    private int getIndexOfMax(List<Double> cumsum) {
        List<Double> absVals = new ArrayList<Double>();
        for (double val : cumsum) {
            absVals.add(Math.abs(val));
        }
        return absVals.indexOf(Collections.max(absVals));
    }

    private List<Pair<Double, Double>> getChangeValues(List<Integer> changePoints) {
        List<Pair<Double, Double>> changes = new ArrayList<Pair<Double, Double>>();
        List<List<Double>> partitions = partitionData(changePoints);
        for (int i = 0; i < partitions.size() - 1; i++) {
            List<Double> leftPartition = partitions.get(i);
            List<Double> rightPartition = partitions.get(i + 1);
            changes.add(new Pair<Double, Double>(mean(leftPartition), mean(rightPartition)));
        }
        return changes;
    }

    /**
     * Separability runs first, then the mean shift on the points that remain; each check rebuilds
     * its partitions from the list it receives.
     */
    private List<Integer> checkChangePoints(List<Integer> changePoints,
                                            boolean separable, double minShift) {
        if (changePoints.isEmpty()) {
            return changePoints;
        }
        if (separable) {
            changePoints = checkSeparability(changePoints);
        }
        if (minShift > 0) {
            changePoints = checkMeanShift(changePoints, minShift);
        }
        return changePoints;
    }

    /**
     * Drops boundary i when the neighbouring means differ by less than minShift times the sum of
     * their standard deviations. Example: means 10 and 12, deviations 1 and 1, minShift 1.5 gives
     * 2 < 3, so it is removed.
     */
    private List<Integer> checkMeanShift(List<Integer> changePoints, double minShift) {
        List<List<Double>> partitions = partitionData(changePoints);
        List<Integer> toRemove = new ArrayList<Integer>();
        for (int i = 0; i < partitions.size() - 1; i++) {
            List<Double> leftPartition = partitions.get(i);
            List<Double> rightPartition = partitions.get(i + 1);

            double leftMean = mean(leftPartition);
            double rightMean = mean(rightPartition);
            double leftStd = standardDeviation(leftPartition);
            double rightStd = standardDeviation(rightPartition);

            // Partitions come from the list before this pass's removals, so each boundary is
            // judged against its original neighbours.
            if (Math.abs(leftMean - rightMean) < minShift * (leftStd + rightStd)) {
                toRemove.add(changePoints.get(i));
            }
        }
        changePoints.removeAll(toRemove);
        return changePoints;
    }

    /**
     * A boundary survives if trimming its neighbouring partitions makes their value ranges
     * disjoint. Each step drops the value nearest the boundary on each side, and trimming stops
     * once either side has 5 or fewer values.
     */
    private List<Integer> checkSeparability(List<Integer> changePoints) {
        List<List<Double>> partitions = partitionData(changePoints);
        List<Integer> toRemove = new ArrayList<Integer>();
        for (int i = 0; i < partitions.size() - 1; i++) {
            List<Double> leftPartition = partitions.get(i);
            List<Double> rightPartition = partitions.get(i + 1);

            boolean separatable = false;
            while (leftPartition.size() > MIN_PARTITION_SIZE &&
                    rightPartition.size() > MIN_PARTITION_SIZE) {
                double leftMin = Collections.min(leftPartition);
                double rightMin = Collections.min(rightPartition);
                double leftMax = Collections.max(leftPartition);
                double rightMax = Collections.max(rightPartition);

                if (leftMin > rightMax || leftMax < rightMin) {
                    separatable = true;
                    break;
                }
                // subList views drop the left partition's last value and the right partition's
                // first.
                leftPartition = leftPartition.subList(0, leftPartition.size() - 1);
                rightPartition = rightPartition.subList(1, rightPartition.size());
            }
            if (!separatable) {
                toRemove.add(changePoints.get(i));
            }
        }
        changePoints.removeAll(toRemove);
        return changePoints;
    }

    /**
     * Boundaries become [0, points..., size], so n sorted, in-range points give n+1 subList views
     * that share the data list.
     */
    private List<List<Double>> partitionData(List<Integer> changePoints) {
        List<Integer> boundaries = new ArrayList<Integer>(changePoints);
        // add left and right data boundaries to the boundaries list
        boundaries.add(0, 0);
        boundaries.add(boundaries.size(), data.size());
        List<List<Double>> partitions = new ArrayList<List<Double>>();

        for (int i = 0; i < boundaries.size() - 1; i++) {
            List<Double> partition = data.subList(boundaries.get(i), boundaries.get(i+1));
            partitions.add(partition);
        }
        return partitions;
    }
}
