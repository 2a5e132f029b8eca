package com.valtetor.soodexgame;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final Boolean trueValue = true;
  public static final Boolean falseValue = false;
}
