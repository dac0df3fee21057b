package com.evrovan.web.selector.offsum;

/**
 * The value type that IntSumReducer reduces; the tools that emit values keep their own nested
 * Value classes.
 */
public class Value {
}
