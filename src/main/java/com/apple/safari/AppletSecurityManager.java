/*
 * Adds checks on top of the standard package checks. Accessing classes in the com.apple.safari or
 * sun packages, or their subpackages, needs an accessClassInPackage permission; for example,
 * sun.awt needs accessClassInPackage.sun.awt.
 */
package com.apple.safari;

public class AppletSecurityManager extends SecurityManager {

	
	private static boolean isInternalPackage(String name) {
		// Using equals together with a dot prefix keeps names such as sunrise from matching.
		if (name.equals("com.apple.safari") || name.startsWith("com.apple.safari."))
			return true;

		if (name.equals("sun") || name.startsWith("sun."))
			return true;
			
		return false;
	}
	
	
	public void checkPackageAccess(String name) {
		super.checkPackageAccess(name);
		
		if (isInternalPackage(name)) {
			checkPermission(new RuntimePermission("accessClassInPackage." + name));
		}
	}
	
	public void checkPackageDefinition(String name) {
		super.checkPackageDefinition(name);
		
		// Defining classes in internal or java packages needs explicit permission.
		if (isInternalPackage(name) || name.equals("java") || name.startsWith("java.")) {
			checkPermission(new RuntimePermission("defineClassInPackage." + name));
		}
	}
	
}
