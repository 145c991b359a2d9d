package app.eq.model;

/**
 * Helper module of the zone controllers on chips without their own variant: the plain FY layout.
 */
public class BasicChannel extends HlpDataFy {
}
