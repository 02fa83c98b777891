/*
 * Stand-in for the Windows look and feel, which the JDK ships on Windows alone. The build compiles
 * it into target/stubs, and a run on Linux patches it into the java.desktop module
 * (--patch-module java.desktop=target/stubs), so that Main can install it. It looks like Metal.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {

	@Override
	public boolean isSupportedLookAndFeel() {
		return true;
	}
}
