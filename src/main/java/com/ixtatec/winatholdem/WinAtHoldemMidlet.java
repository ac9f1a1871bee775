/*
 * Runs the MIDlet lifecycle around one shared GameCanvas: the first start builds and starts it,
 * loads saved data and requests a repaint, while later starts only resume it through showNotify;
 * pause calls hideNotify, and destroy saves, stops the canvas thread and clears the reference.
 */
package com.ixtatec.winatholdem;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.GameCanvas;
import unnamed.ScoreSyncThread;

public class WinAtHoldemMidlet extends MIDlet {
	public static GameCanvas gameScreen = null;

	private Display display;
	/**
	 * 构造函数
	 */
	public WinAtHoldemMidlet() {
		ScoreSyncThread.init(this);
	}

	/**
	 * Java应用程序控制器Start状态时调用
	 * 
	 */

	public void startApp() {
		if (gameScreen == null) {
			gameScreen = new GameCanvas(this);
			gameScreen.start();
			GameCanvas.loadData(false);
			GameCanvas.repaintPending = true;
		} else {
			gameScreen.showNotify();
		}
		// The canvas is made current only once per instance, so later starts keep what the Display
		// already shows.
		if (display == null) {
			display = Display.getDisplay(this);
			display.setCurrent(gameScreen);
		}
	}

	/**
	 * Java应用程序控制器Pause状态时调用
	 * 
	 */
	public void pauseApp() {
		gameScreen.hideNotify();
	}

	/**
	 * Java应用程序控制器Destory状态时调用
	 * 
	 * @param unconditional
	 *            是否强制销毁应用程序
	 */
	public void destroyApp(boolean unconditional) {
		if (gameScreen != null) {
			// The save with true runs only outside demo mode when Game.gameMode is 1, and the save
			// with false follows it in every case.
			if (!GameCanvas.demoMode && Game.gameMode == 1) {
				GameCanvas.saveData(true);
			}
			GameCanvas.saveData(false);
			GameCanvas.stopThread();
			gameScreen = null;
		}
		notifyDestroyed();
	}

	public final void quit() {
		destroyApp(true);
	}
}
