/*
 * Computes statistics over time series of any record type, with the arithmetic supplied by a
 * NumberArithmeticsProvider so the same code serves Integer, Long and Double. A
 * TimelineGraphDataExtractor pulls each record's timestamp and value. The rate-of-change and
 * minimum methods look back a TimeSpan from the current clock and use getHistoricValueByTime to
 * find, by interpolation, the value at the window's start. getRangesByValue scans the whole series
 * for runs at or beyond a threshold. The code treats the first element as oldest and the last as
 * newest, so input must be in ascending timestamp order.
 */
package com.daldatix.math;

import com.daldatix.time.TimeSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class AlgebraicUtils {
	/**
	 * Each implementation below unboxes its arguments, so a null argument throws
	 * NullPointerException in every method except isEqual.
	 */
	public static interface NumberArithmeticsProvider<TNumberClass extends Number> {
		TNumberClass add(TNumberClass a, TNumberClass b);
		TNumberClass cast(double d);
		TNumberClass getMaxValue();
		boolean isZero(TNumberClass val);
		TNumberClass getZeroValue();
		TNumberClass subtract(TNumberClass a, TNumberClass b);
		TNumberClass multiply(TNumberClass a, TNumberClass b);
		TNumberClass divide(TNumberClass a, TNumberClass b);
		TNumberClass min(TNumberClass a, TNumberClass b);
		boolean isEqual(TNumberClass a, TNumberClass b);
		boolean isGreaterThan(TNumberClass a, TNumberClass b);
		boolean isLessThan(TNumberClass a, TNumberClass b);
	}
	
	public static class IntegerArithmetic implements NumberArithmeticsProvider<Integer> {
		@Override
		public Integer add(Integer a, Integer b) {
			return a + b;
		}

		@Override
		public Integer cast(double d) {
			// Truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2, and out-of-range
			// doubles clamp to the int limits. Because interpolated values pass through cast,
			// Integer series lose their fractional part.
			return (int) d;
		}

		@Override
		public Integer getMaxValue() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isZero(Integer val) {
			return val == 0;
		}

		@Override
		public Integer getZeroValue() {
			return 0;
		}

		@Override
		public Integer subtract(Integer a, Integer b) {
			return a - b;
		}

		@Override
		public Integer multiply(Integer a, Integer b) {
			// int overflow wraps silently, e.g. Integer.MAX_VALUE * 2 gives -2.
			return a * b;
		}

		@Override
		public Integer divide(Integer a, Integer b) {
			// Integer division truncates, so 7 / 2 is 3, and a zero divisor throws
			// ArithmeticException.
			return a / b;
		}

		@Override
		public Integer min(Integer a, Integer b) {
			return Math.min(a, b);
		}

		@Override
		public boolean isEqual(Integer a, Integer b) {
			if(a == null || b == null) {
				return false;
			}
			// equals is used because == on two boxed Integers compares references, which fails for
			// values outside the small-value cache.
			return a.equals(b);
		}

		@Override
		public boolean isGreaterThan(Integer a, Integer b) {
			return a > b;
		}

		@Override
		public boolean isLessThan(Integer a, Integer b) {
			return a < b;
		}
	}
	
	public static class DoubleArithmetic implements NumberArithmeticsProvider<Double> {
		@Override
		public Double add(Double a, Double b) {
			return a + b;
		}

		@Override
		public Double cast(double d) {
			return d;
		}

		@Override
		public Double getMaxValue() {
			return Double.MAX_VALUE;
		}

		@Override
		public boolean isZero(Double val) {
			// After unboxing, both 0.0 and -0.0 count as zero.
			return val == 0.0;
		}

		@Override
		public Double getZeroValue() {
			return 0.0;
		}

		@Override
		public Double subtract(Double a, Double b) {
			return a - b;
		}

		@Override
		public Double multiply(Double a, Double b) {
			return a * b;
		}

		@Override
		public Double divide(Double a, Double b) {
			// Unlike the integer providers, dividing by zero does not throw: it yields an
			// infinity, or NaN for 0.0 / 0.0.
			return a / b;
		}

		@Override
		public Double min(Double a, Double b) {
			return Math.min(a, b);
		}

		@Override
		public boolean isEqual(Double a, Double b) {
			if(a == null || b == null) {
				return false;
			}
			// Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0, which
			// differs from the primitive comparisons used by isGreaterThan and isLessThan.
			return a.equals(b);
		}

		@Override
		public boolean isGreaterThan(Double a, Double b) {
			// Any comparison with NaN is false, so a NaN point is never treated as above or below
			// a threshold.
			return a > b;
		}

		@Override
		public boolean isLessThan(Double a, Double b) {
			return a < b;
		}
	}
	
	public static class LongArithmetic implements NumberArithmeticsProvider<Long> {
		@Override
		public Long add(Long a, Long b) {
			return a + b;
		}

		@Override
		public Long cast(double d) {
			// Truncates toward zero like the Integer version, clamping to the long range.
			return (long) d;
		}

		@Override
		public Long getMaxValue() {
			return Long.MAX_VALUE;
		}

		@Override
		public boolean isZero(Long val) {
			return val == 0;
		}

		@Override
		public Long getZeroValue() {
			return 0l;
		}

		@Override
		public Long subtract(Long a, Long b) {
			return a - b;
		}

		@Override
		public Long multiply(Long a, Long b) {
			return a * b;
		}

		@Override
		public Long divide(Long a, Long b) {
			// Truncating long division; a zero divisor throws ArithmeticException.
			return a / b;
		}

		@Override
		public Long min(Long a, Long b) {
			return Math.min(a, b);
		}

		@Override
		public boolean isEqual(Long a, Long b) {
			if(a == null || b == null) {
				return false;
			}
			return a.equals(b);
		}

		@Override
		public boolean isGreaterThan(Long a, Long b) {
			return a > b;
		}

		@Override
		public boolean isLessThan(Long a, Long b) {
			return a < b;
		}
	}
	
	/**
	 * Timestamps are compared with System.currentTimeMillis(), so they must be epoch milliseconds.
	 */
	public static interface TimelineGraphDataExtractor<TDataClass, TNumberClass extends Number> {
		long getTimestamp(TDataClass data);
		TNumberClass getValue(TDataClass data);
	}
	
	/**
	 * Pairs a value with a start and end instant in milliseconds; getTimeFrame reports end minus
	 * start. getRangesByValue writes end and measurement directly while a range is still open.
	 */
	public static class TimeframeMeasurement<TNumberClass extends Number> {
		private TNumberClass measurement;
		private long start;
		private long end;
		
		/**
		 * Stores only a duration: start stays 0 and end holds the length, so getTimeFrame returns
		 * the span but getStart and getEnd are not real instants.
		 */
		public TimeframeMeasurement(TimeSpan timeFrame, TNumberClass measurement) {
			end = timeFrame.toMilliseconds();
			this.measurement = measurement;
		}
		
		/**
		 * A zero-length interval at a single instant, whose end getRangesByValue may later extend.
		 */
		public TimeframeMeasurement(long start, TNumberClass measurement) {
			end = start;
			this.start = start;
			this.measurement = measurement;
		}
		
		public TimeframeMeasurement(long start, long end, TNumberClass measurement) {
			this.start = start;
			this.end = end;
			this.measurement = measurement;
		}
		
		public TimeSpan getTimeFrame() {
			return TimeSpan.fromMilliseconds(end - start);
		}
		
		public TNumberClass getMeasurement() {
			return measurement;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}
	}
	
	/**
	 * Arrays.asList wraps the array as a fixed-size list view without copying it.
	 */
	public static <TDataClass, TNumberClass extends Number> TimeframeMeasurement<Double> getRateOfChangeInPercent(TDataClass[] data, TimelineGraphDataExtractor<TDataClass, TNumberClass> dataExtractor, NumberArithmeticsProvider<TNumberClass> arithmetic, TimeSpan timeToCalculateFor) {
		return getRateOfChangeInPercent(Arrays.asList(data), dataExtractor, arithmetic, timeToCalculateFor);
	}
	
	/**
	 * The result is a plain fraction of the start value: a start value of 200 and a last value of
	 * 250 give (250 - 200) / 200 = 0.25. The time frame is whichever span getHistoricValueByTime
	 * actually covered.
	 */
	public static <TDataClass, TNumberClass extends Number> TimeframeMeasurement<Double> getRateOfChangeInPercent(List<TDataClass> data, TimelineGraphDataExtractor<TDataClass, TNumberClass> dataExtractor, NumberArithmeticsProvider<TNumberClass> arithmetic, TimeSpan timeToCalculateFor) {
		if(data.isEmpty()) {
			// Empty input yields a zero span and 0.0 instead of an exception, unlike
			// getMinimumOfData.
			return new TimeframeMeasurement<Double>(TimeSpan.fromSeconds(0), 0.0);
		}
		
		TimeframeMeasurement<TNumberClass> startTimeValue = getHistoricValueByTime(data, dataExtractor, arithmetic, timeToCalculateFor);
		
		TNumberClass lastValue = dataExtractor.getValue(data.get(data.size() - 1));
		// A zero start value cannot be divided by. If the last value is also zero the result is
		// 0.0; any other last value is reported as Double.MAX_VALUE.
		if(arithmetic.isZero(startTimeValue.getMeasurement())) {
			if(arithmetic.isZero(lastValue)) {
				return new TimeframeMeasurement<Double>(startTimeValue.getTimeFrame(), startTimeValue.getMeasurement().doubleValue());
			} else {
				return new TimeframeMeasurement<Double>(startTimeValue.getTimeFrame(), Double.MAX_VALUE);
			}
		} else {
			return new TimeframeMeasurement<Double>(startTimeValue.getTimeFrame(), arithmetic.subtract(lastValue, startTimeValue.getMeasurement()).doubleValue() / startTimeValue.getMeasurement().doubleValue());
		}
	}
	
	public static <TDataClass, TNumberClass extends Number> TimeframeMeasurement<Double> getRateOfChangeInAbsolute(TDataClass[] data, TimelineGraphDataExtractor<TDataClass, TNumberClass> dataExtractor, NumberArithmeticsProvider<TNumberClass> arithmetic, TimeSpan timeToCalculateFor) {
		return getRateOfChangeInAbsolute(Arrays.asList(data), dataExtractor, arithmetic, timeToCalculateFor);
	}
	
	/**
	 * Returns the last value minus the value at the window start, e.g. 10 then 4 gives -6.0. The
	 * subtraction runs in the provider's type, so Integer overflow wraps before conversion to
	 * double.
	 */
	public static <TDataClass, TNumberClass extends Number> TimeframeMeasurement<Double> getRateOfChangeInAbsolute(List<TDataClass> data, TimelineGraphDataExtractor<TDataClass, TNumberClass> dataExtractor, NumberArithmeticsProvider<TNumberClass> arithmetic, TimeSpan timeToCalculateFor) {
		if(data.isEmpty()) {
			return new TimeframeMeasurement<Double>(TimeSpan.fromSeconds(0), 0.0);
		}
		
		TimeframeMeasurement<TNumberClass> startTimeValue = getHistoricValueByTime(data, dataExtractor, arithmetic, timeToCalculateFor);
		
		TNumberClass lastValue = dataExtractor.getValue(data.get(data.size() - 1));
		return new TimeframeMeasurement<Double>(startTimeValue.getTimeFrame(), arithmetic.subtract(lastValue, startTimeValue.getMeasurement()).doubleValue());
	}
	
	public static <TDataClass, TNumberClass extends Number> TNumberClass getMinimumOfData(List<TDataClass> data, TimelineGraphDataExtractor<TDataClass, TNumberClass> dataExtractor, NumberArithmeticsProvider<TNumberClass> arithmetic, TimeSpan timeToCalculateFor) {
		if(data.isEmpty()) {
			throw new RuntimeException("Data cannot be empty.");
		}
		
		// The cutoff is read from the clock once and passed on, so the interpolated seed and the
		// loop below use the same instant.
		long oldestDate = System.currentTimeMillis() - timeToCalculateFor.toMilliseconds();
		// The seed is the value at the window start, so the minimum also covers the interpolated
		// boundary. With a seed of 5 and later points 7 and 3, the result is 3.
		TNumberClass retval = getHistoricValueByTime(data, dataExtractor, arithmetic, timeToCalculateFor, oldestDate).getMeasurement();
		// Collections.reverse works in place; copying first keeps the caller's list unchanged,
		// including Arrays.asList views backed by an array.
		List<TDataClass> reversed = new ArrayList<TDataClass>(data);
		Collections.reverse(reversed);
		for(TDataClass value : reversed) {
			// Walking newest to oldest, the first point at or before the cutoff ends the scan,
			// since every earlier point is older still.
			if(dataExtractor.getTimestamp(value) <= oldestDate) {
				break;
			}
			
			retval = arithmetic.min(retval, dataExtractor.getValue(value));
		}
		
		return retval;
	}
	
	public static <TDataClass, TNumberClass extends Number> TNumberClass getMinimumOfData(TDataClass[] data, TimelineGraphDataExtractor<TDataClass, TNumberClass> dataExtractor, NumberArithmeticsProvider<TNumberClass> arithmetic, TimeSpan timeToCalculateFor) {
		if(data.length == 0) {
			throw new RuntimeException("Data cannot be empty.");
		}
		
		long oldestDate = System.currentTimeMillis() - timeToCalculateFor.toMilliseconds();
		TNumberClass retval = getHistoricValueByTime(data, dataExtractor, arithmetic, timeToCalculateFor, oldestDate).getMeasurement();
		// Same scan as the List version, indexing backwards instead of copying and reversing.
		for(int i = (data.length - 1); i >= 0; i--) {
			if(dataExtractor.getTimestamp(data[i]) > oldestDate) {
				retval = arithmetic.min(retval, dataExtractor.getValue(data[i]));
			} else {
				break;
			}
		}
		
		return retval;
	}
	
	public static <TDataClass, TNumberClass extends Number> List<TimeframeMeasurement<TNumberClass>> getRangesByValue(TDataClass[] data, TimelineGraphDataExtractor<TDataClass, TNumberClass> dataExtractor, NumberArithmeticsProvider<TNumberClass> arithmetic, TNumberClass value, boolean findAboveValue) {
		return getRangesByValue(Arrays.asList(data), dataExtractor, arithmetic, value, findAboveValue);
	}
	
	/**
	 * Walks the points in order and collects each maximal run whose values equal the threshold or
	 * lie on the chosen side of it. A run entered from a previous point starts at the interpolated
	 * crossing; a run at the very first point starts at that point's time. Example with threshold
	 * 10, findAboveValue true and points (0,5), (10,15), (20,8): the run opens at 0 +
	 * 10*(10-5)/(15-5) = 5 and closes at 10 + 10*(10-15)/(8-15) ≈ 17.
	 */
	public static <TDataClass, TNumberClass extends Number> List<TimeframeMeasurement<TNumberClass>> getRangesByValue(List<TDataClass> data, TimelineGraphDataExtractor<TDataClass, TNumberClass> dataExtractor, NumberArithmeticsProvider<TNumberClass> arithmetic, TNumberClass value, boolean findAboveValue) {
		List<TimeframeMeasurement<TNumberClass>> result = new LinkedList<TimeframeMeasurement<TNumberClass>>();
		
		TimeframeMeasurement<TNumberClass> current = null;
		boolean previous = false;
		// This zero seed is never interpolated: the crossing math only runs once previous is true
		// or a run is open, and either needs an earlier point.
		TNumberClass previousValue = arithmetic.getZeroValue();
		long previousTime = 0;
		for(TDataClass point : data) {
			TNumberClass currentValue = dataExtractor.getValue(point);
			long currentTime = dataExtractor.getTimestamp(point);
			// Equality counts as inside the run in both directions.
			if(arithmetic.isEqual(currentValue, value) || (findAboveValue ? arithmetic.isGreaterThan(currentValue, value) : arithmetic.isLessThan(currentValue, value))) {
				if(current == null) {
					if(previous) {
						long start = findIntersection(previousTime, currentTime, previousValue, currentValue, value, arithmetic);
						// Entered by a crossing, the open run stores the threshold itself as its
						// measurement; the branch below stores the first point's value instead.
						current = new TimeframeMeasurement<TNumberClass>(start, currentTime, value);
					} else {
						current = new TimeframeMeasurement<TNumberClass>(currentTime, currentValue);
					}
				} else {
					current.end = currentTime;
				}
			} else {
				if(current != null) {
					// Leaving a run, its end is moved back to where the line between the last
					// inside point and this outside point meets the threshold. Its measurement
					// becomes the threshold minus the value stored on entry.
					current.end = findIntersection(previousTime, currentTime, previousValue, currentValue, value, arithmetic);
					current.measurement = arithmetic.subtract(value, current.measurement);
					
					result.add(current);
					current = null;
				}
			}
			
			previous = true;
			previousValue = currentValue;
			previousTime = currentTime;
		}
		
		// A run still open when the data ends closes at the last point's time. Its measurement is
		// the last value minus the stored entry value, e.g. points (0,12) and (10,20) above 10
		// give the range 0 to 10 with measurement 8.
		if(current != null) {
			current.end = previousTime;
			current.measurement = arithmetic.subtract(previousValue, current.measurement);
			result.add(current);
		}
		
		return result;
	}
	
	// Time at which the line between the two points reaches the given value
	private static <TNumberClass extends Number> long findIntersection(long time1, long time2, TNumberClass value1, TNumberClass value2, TNumberClass value, NumberArithmeticsProvider<TNumberClass> arithmetic) {
		// Returning time1 on an exact match avoids a division when value1 already sits on the
		// threshold. In getRangesByValue a crossing joins one inside and one outside point, so
		// value1 and value2 differ and the divisor below is not zero.
		if(arithmetic.isEqual(value, value1)) {
			return time1;
		} else {
			// Computed in double and truncated toward zero by the cast: time1 0, time2 10, value1
			// 5, value2 15 and value 10 give 0 + 10*5/10 = 5.
			return (long) (time1 + ((time2 - time1) * arithmetic.subtract(value, value1).doubleValue() / arithmetic.subtract(value2, value1).doubleValue()));
		}
	}
	
	/**
	 * Returns true at the first measurement whose span is greater than the minimum, as decided by
	 * TimeSpan.isGreaterThan; an empty list gives false. It takes lists such as getRangesByValue
	 * returns.
	 */
	public static <TNumberClass extends Number> boolean hasTimeframeLongerThan(List<TimeframeMeasurement<TNumberClass>> data, TimeSpan minimumLengthOfTime) {
		for(TimeframeMeasurement<TNumberClass> m : data) {
			if(m.getTimeFrame().isGreaterThan(minimumLengthOfTime)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Derives the window start from the clock on each call; getMinimumOfData uses the explicit
	 * startTime overloads so that its own loop shares the same cutoff.
	 */
	private static <TDataClass, TNumberClass extends Number> TimeframeMeasurement<TNumberClass> getHistoricValueByTime(TDataClass[] data, TimelineGraphDataExtractor<TDataClass, TNumberClass> dataExtractor, NumberArithmeticsProvider<TNumberClass> arithmetic, TimeSpan timeToCalculateFor) {
		return getHistoricValueByTime(data, dataExtractor, arithmetic, timeToCalculateFor, System.currentTimeMillis() - timeToCalculateFor.toMilliseconds());
	}
	
	private static <TDataClass, TNumberClass extends Number> TimeframeMeasurement<TNumberClass> getHistoricValueByTime(List<TDataClass> data, TimelineGraphDataExtractor<TDataClass, TNumberClass> dataExtractor, NumberArithmeticsProvider<TNumberClass> arithmetic, TimeSpan timeToCalculateFor) {
		return getHistoricValueByTime(data, dataExtractor, arithmetic, timeToCalculateFor, System.currentTimeMillis() - timeToCalculateFor.toMilliseconds());
	}
	
	private static <TDataClass, TNumberClass extends Number> TimeframeMeasurement<TNumberClass> getHistoricValueByTime(TDataClass[] data, TimelineGraphDataExtractor<TDataClass, TNumberClass> dataExtractor, NumberArithmeticsProvider<TNumberClass> arithmetic, TimeSpan timeToCalculateFor, long startTime) {
		return getHistoricValueByTime(Arrays.asList(data), dataExtractor, arithmetic, timeToCalculateFor, startTime);
	}
	
	/**
	 * Requires non-empty data, since data.get(0) throws otherwise; the public callers check for
	 * emptiness or throw first. If all data is newer than startTime, it uses the first value and
	 * the span from that point to now. If all data is older, it uses the last value with a zero
	 * span. Otherwise it finds the value at startTime exactly or by interpolation and reports the
	 * full requested span.
	 */
	private static <TDataClass, TNumberClass extends Number> TimeframeMeasurement<TNumberClass> getHistoricValueByTime(List<TDataClass> data, TimelineGraphDataExtractor<TDataClass, TNumberClass> dataExtractor, NumberArithmeticsProvider<TNumberClass> arithmetic, TimeSpan timeToCalculateFor, long startTime) {
		TNumberClass startTimeValue = arithmetic.getZeroValue();
		TimeSpan timeframeUsed;
		
		TDataClass first = data.get(0);
		if(dataExtractor.getTimestamp(first) > startTime) {
			startTimeValue = dataExtractor.getValue(first);
			timeframeUsed = TimeSpan.fromMilliseconds(System.currentTimeMillis() - dataExtractor.getTimestamp(first));
		} else {
			TDataClass last = data.get(data.size() - 1);
			if(dataExtractor.getTimestamp(last) < startTime) {
				startTimeValue = dataExtractor.getValue(last);
				timeframeUsed = TimeSpan.fromSeconds(0);
			} else {
				TDataClass lowerBound = null;
				TDataClass upperBound = null;
				// The loop stops as soon as an exact match or a bracketing pair is found. With
				// ascending data one of the two always exists here, because the first timestamp is
				// at most startTime and the last is at least startTime.
				for(int i = 0; i < data.size() && lowerBound == null && upperBound == null; i++) {
					TDataClass positionI = data.get(i);
					if(dataExtractor.getTimestamp(positionI) == startTime) {
						lowerBound = positionI;
						upperBound = positionI;
						startTimeValue = dataExtractor.getValue(lowerBound);
					} else if(dataExtractor.getTimestamp(positionI) < startTime && dataExtractor.getTimestamp(data.get(i + 1)) > startTime) {
						lowerBound = positionI;
						upperBound = data.get(i + 1);
						
						// Linear interpolation between the two surrounding points
						TNumberClass lowerValue = dataExtractor.getValue(lowerBound);
						long lowerTimeInMillis = dataExtractor.getTimestamp(lowerBound);
						TNumberClass upperValue = dataExtractor.getValue(upperBound);
						long upperTimeInMillis = dataExtractor.getTimestamp(upperBound);
						// Slope in value per millisecond. For (1000, 10) and (2000, 20) with
						// startTime 1500, m is 0.01 and the result is 10 + cast(0.01 * 500) = 15.
						double m = arithmetic.subtract(upperValue, lowerValue).doubleValue() / (upperTimeInMillis - lowerTimeInMillis);
						startTimeValue = arithmetic.add(lowerValue, arithmetic.cast(m * (startTime - lowerTimeInMillis)));
					}
				}
				
				timeframeUsed = timeToCalculateFor;
			}
		}
		
		// Uses the duration-only constructor, so start is 0 and end holds the span. Callers only
		// read getTimeFrame and getMeasurement from this result.
		return new TimeframeMeasurement<TNumberClass>(timeframeUsed, startTimeValue);
	}
	
	/**
	 * Returns the replacement only when the value is zero under the provider's isZero:
	 * disallowZero(0, 1, ints) gives 1, and disallowZero(5, 1, ints) gives 5.
	 */
	public static <TNumberClass extends Number> TNumberClass disallowZero(TNumberClass value, TNumberClass replacement, NumberArithmeticsProvider<TNumberClass> arithmetic) {
		if(arithmetic.isZero(value)) {
			return replacement;
		} else {
			return value;
		}
	}
}
