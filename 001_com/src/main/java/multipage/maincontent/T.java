/*
 * Holds one string and one int field with defaults; no methods.
 */
package multipage.maincontent;

class T
{
	String s = "";
	int i= 0;
}
