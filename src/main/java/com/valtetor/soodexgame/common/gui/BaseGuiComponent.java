/*
 * Abstract base type that declares no fields or methods of its own.
 */
package com.valtetor.soodexgame.common.gui;

public abstract class BaseGuiComponent {

}
