package com.ats.resulthboss.configuration;

/**
 * Synchronization service settings. Only the already-synchronized flag is writable.
 */
public interface ParametroSincronizacao {

	/**
	 * Obtém o intervalo de execução do serviço.
	 */
	int getIntervalo();

	/**
	 * Indica se deve exibir o alerta de processamento do serviço.
	 */
	boolean isExibeAlerta();

	/**
	 * Indica se deve iniciar o serviço com o Windows.
	 */
	boolean isIniciaComWindows();

	/**
	 * Indica se os dados da base de dados já foram sincronizados.
	 */
	boolean isSincronizouDadosBase();

	/**
	 * Grava se os dados da base foram sincronizados. Se for true, indica que os dados da base de dados estão
	 * sincronizados.
	 */
	void setSincronizouDadosBase(boolean sincronizou);

}
