/*
 * Holds one string and one integer, starting empty and zero.
 */
package multipage.maincontent.copy;

class T {
	String s = "";
	int i = 0;
	T(){
		s = "";
		i=0;
	}
}
