package com.melbera.storeplugin.model2;

import com.store.module.StoreOnlineBean;

/**
 * Mutable wrapper around one StoreOnlineBean, which setBean can replace.
 */
public class BeanHolder implements Holder<StoreOnlineBean>{
	private StoreOnlineBean bean;
	public BeanHolder(StoreOnlineBean bean){
		this.setBean(bean);
	}
	/**
	 * @return the bean
	 */
	public StoreOnlineBean getBean() {
		return bean;
	}
	/**
	 * @param bean the bean to set
	 */
	public void setBean(StoreOnlineBean bean) {
		this.bean = bean;
	}
}
