package br.org.mivofen.smartcleanup.view.listener;

import br.org.mivofen.smartcleanup.model.AbstractFile;

import java.util.List;

/**
 * Comunicação com a classe responsável por prover dados das pastas
 */
public interface IFileProvider {
	/**
	 * Retornar lista de arquivos das pastas
	 * @return lista de arquivos das pastas
	 */
	List<? extends AbstractFile> getFolders();
}
