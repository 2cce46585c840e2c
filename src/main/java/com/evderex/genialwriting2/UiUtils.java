package com.evderex.genialwriting2;

class UiUtils extends UiHelper {}
