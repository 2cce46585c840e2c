package com.evderex.genialwriting2;

public final class R {}
