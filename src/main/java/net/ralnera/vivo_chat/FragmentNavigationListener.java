/*
 * Callback through which a component asks its host to display a given fragment class.
 */
package net.ralnera.vivo_chat;

public interface FragmentNavigationListener {

	void onShowFragmentRequest(Class<?> fragmentClass);
}
