package com.evrovan.web.selector.template_dig;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InvalidTextTrimerTest {
    @Test
    public void cutsTheTitleOutOfTheText() {
        // title at the right end: cut off
        assertEquals("Sorry: ", InvalidTextTrimer.trimInvalidText("Sorry: page missing", "page missing"));
        // title in the middle: replaced by '|'
        assertEquals("ab: | :cd", InvalidTextTrimer.trimInvalidText("ab: page missing :cd", "page missing"));
        // title at the left end: the text right of it stays
        assertEquals(" - try again later", InvalidTextTrimer.trimInvalidText("page missing - try again later", "page missing"));
        // no title, or a shared run shorter than 2: unchanged
        assertEquals("page missing", InvalidTextTrimer.trimInvalidText("page missing", "NULL"));
        assertEquals("abc", InvalidTextTrimer.trimInvalidText("abc", "xyz"));
    }
}
