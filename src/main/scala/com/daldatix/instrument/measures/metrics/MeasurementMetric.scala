package com.daldatix.instrument.measures.metrics

/**
  * Root marker abstract class for all measurement metrics
  */
abstract class MeasurementMetric
