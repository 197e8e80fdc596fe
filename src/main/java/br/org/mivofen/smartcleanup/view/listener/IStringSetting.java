package br.org.mivofen.smartcleanup.view.listener;

/**
 * Interface criada para obtencao das Strings da activity pela classe StringSetting.<br>
 * Dessa forma, podemos extrair o valor da String bem como seu id.
 */
public interface IStringSetting {

	/**
	 * Metodo que retorna a string vindo da options.
	 */
	String getString();

	/**
	 * Obtem o Id de uma String.
	 */
	int getIdString();

	/**
	 * Metodo que retorna a string do subTitulo da options.
	 */
	int getIdSubtitle();

}
