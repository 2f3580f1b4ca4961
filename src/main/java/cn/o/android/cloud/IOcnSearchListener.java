/*
 * Callback handed a search's ServerResponse, which can be an error reply as well as a success.
 */
package cn.o.android.cloud;

import java.io.Serializable;

/**
 * 查询结果监听器, 在查询线程上调用
 */
public interface IOcnSearchListener extends Serializable {

	public void handleResponse(ServerResponse response);
}
