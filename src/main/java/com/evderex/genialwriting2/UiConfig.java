package com.evderex.genialwriting2;

class UiConfig extends UiHelper {}
