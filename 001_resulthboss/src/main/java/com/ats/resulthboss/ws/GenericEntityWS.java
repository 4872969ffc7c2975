/*
 * Base for per-entity web service clients. A subclass supplies the link, and the entity class
 * comes by reflection from the subclass's type argument. Each method builds its URL from the
 * configured server URL, the link and a WebServiceAction, then leaves the HTTP call to
 * ClientWSUtil and returns an entity, a list or a success flag. Paged saves send chunks of 500 and
 * stop at the first failed chunk.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.enumeration.WebServiceAction;
import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.AbstractEntityGestor;
import com.ats.resulthboss.util.ClientWSUtil;
import com.ats.resulthboss.util.FuncoesUtil;
import com.google.common.collect.Iterables;

import java.lang.reflect.ParameterizedType;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class GenericEntityWS<T extends AbstractEntityGestor> {

	/**
	 * Reads T from the direct superclass's type argument, so the concrete class must directly
	 * extend GenericEntityWS with a concrete type, as ChequeWS does. A class extending one of
	 * those subclasses fails with ClassCastException on construction.
	 */
	private Class<T> clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

	/**
	 * Field initializers run in order, so clazz must stay declared above this line. The logger is
	 * named after the entity class.
	 */
	protected Logger logger = Logger.getLogger(clazz);

	public abstract WebServiceLink getLink();

	public String getServer() {
		logger.debug("Entrando no Método: getServer()");
		return PropertyService.instance().ws().getUrl();
	}

	public T findRegister(Long id) {
		logger.debug("Entrando no Método: findRegister(Long id)");
		T entity = null;
		entity = (T) ClientWSUtil.getObjetReturn(clazz,
				getLink().getUrl(getServer(), WebServiceAction.GET_FIND_REGISTER), id.toString());
		logger.debug("Saindo do Método: findRegister(Long id)");

		return entity;
	}

	public List<T> all() {
		logger.debug("Entrando no Método: all()");
		List<T> list = new ArrayList<>();
		// A null or empty result leaves an empty list, so callers never get null.
		List<Object> result = ClientWSUtil.getListObjetReturn(clazz,
				getLink().getUrl(getServer(), WebServiceAction.GET_ALL_REGISTER), "");
		if (result != null && result.size() > 0) {
			for (Object obj : result) {
				list.add((T) obj);
			}
		}
		logger.debug("Saindo do Método: all()");
		return list;
	}

	public List<T> allEmpresa(Long idEmpresa) {
		logger.debug("Entrando no Método: allEmpresa(Long idEmpresa)");
		List<T> list = new ArrayList<>();
		List<Object> result = ClientWSUtil.getListObjetReturn(clazz,
				getLink().getUrl(getServer(), WebServiceAction.GET_ALL_REGISTER_ALL_EMPRESA) + idEmpresa.toString(), "");
		if (result != null && result.size() > 0) {
			for (Object obj : result) {
				list.add((T) obj);
			}
		}
		logger.debug("Saindo do Método: allEmpresa(Long idEmpresa)");
		return list;
		
	}

	public boolean gravarRegister(T entity) {
		logger.debug("Entrando no Método: gravarRegister(T entity)");
		return ClientWSUtil.postObject(entity, clazz,
				getLink().getUrl(getServer(), WebServiceAction.POST_REGISTER));
	}

	public boolean gravarRegisterAll(List<T> list) {
		logger.debug("Entrando no Método: gravarRegisterAll(List<T> list)");
		return ClientWSUtil.postObject(list, clazz,
				getLink().getUrl(getServer(), WebServiceAction.POST_REGISTER_ALL));
	}

	public boolean gravarRegisterAllPaginado(List<T> list) {
		logger.debug("Entrando no Método: gravarRegisterAllPaginado(List<T> list)");
		int posicao = 0;
		// Guava partitions into chunks of 500 with a smaller last one. E.g. 1200 items are logged
		// as 0-499, 500-999 and 1000-1199. An empty list sends nothing and returns true.
		for (List<T> itensPagina : Iterables.partition(list, 500)) {
			if (logger.isDebugEnabled()) {
				logger.debug(MessageFormat.format("Enviando os dados na posição {0} a {1} de {2}", posicao,
						posicao + itensPagina.size() - 1, list.size()));
			}
			// Chunks sent before a failure are not undone.
			if (!gravarRegisterAll(itensPagina)) {
				return false;
			}
			posicao += itensPagina.size();
		}
		return true;
	}
	
	/**
	 * Like the paged save above, but after each successful chunk it adds that chunk's ids to
	 * listaIdsSincronizado. That list must be mutable, and ids of a failed chunk are not recorded.
	 */
	public boolean gravarRegisterAllPaginado(List<T> list, List<String> listaIdsSincronizado) {
		logger.debug("Entrando no Método: gravarRegisterAllPaginado(List<T> list)");
		int posicao = 0;
		for (List<T> itensPagina : Iterables.partition(list, 500)) {
			if (logger.isDebugEnabled()) {
				logger.debug(MessageFormat.format("Enviando os dados na posição {0} a {1} de {2}", posicao,
						posicao + itensPagina.size() - 1, list.size()));
			}
			if (!gravarRegisterAll(itensPagina)) {
				return false;
			}
			for (AbstractEntityGestor item : itensPagina) {
				// getId is a Long, so this resolves to empty(Object): only null ids are skipped,
				// and an id of 0 is still recorded.
				if (!FuncoesUtil.empty(item.getId())) {
					listaIdsSincronizado.add(item.getId().toString());
				}
			}
			posicao += itensPagina.size();
		}
		return true;
	}

	public boolean deleteRegister(Long id) {
		logger.debug("Entrando no Método: deleteRegister(Long id)");
		return ClientWSUtil.deleteObject(clazz, getLink().getUrl(getServer(), WebServiceAction.DELETE_REGISTER),
				id.toString());
	}

	public boolean deleteRegisterAll(List<T> list) {
		logger.debug("Entrando no Método: deleteRegisterAll(List<T> list)");
		// Bulk deletion posts the list to DELETE_REGISTER_ALL, while single deletion uses
		// deleteObject.
		return ClientWSUtil.postObject(list, clazz,
				getLink().getUrl(getServer(), WebServiceAction.DELETE_REGISTER_ALL));
	}

	public T findLastVersion(String token) {
		logger.debug("Entrando no Método: findLastVersion(String token)");
		T entity = null;
		entity = (T) ClientWSUtil.getObjetReturn(clazz,
				getLink().getUrl(getServer(), WebServiceAction.GET_LAST_VERSION), token);
		logger.debug("Saindo do Método: findLastVersion(String token)");
		return entity;
	}

}
