/*
 * Declares a class with no fields and a no-argument constructor that does nothing.
 */
package no.lorlalor.mathiahw.master;

public class Config{

	public Config(){

	}

}
