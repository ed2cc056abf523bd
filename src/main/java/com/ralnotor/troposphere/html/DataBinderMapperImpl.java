package com.ralnotor.troposphere.html;

/** This module's data-binding mapper: the module has no binding layouts. */
public class DataBinderMapperImpl extends androidx.databinding.library.baseAdapters.DataBinderMapperImpl {
}
