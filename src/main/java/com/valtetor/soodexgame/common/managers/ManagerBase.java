/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.valtetor.soodexgame.common.managers;

public abstract class ManagerBase {
}
