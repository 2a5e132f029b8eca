/*
 * Declares an abstract class with no fields or methods of its own.
 */
package com.valtetor.soodexgame.game.gui;

public abstract class GameGuiBase {
}
