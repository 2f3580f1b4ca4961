/*
 * Search condition that gives itself as the name-value form pairs to post.
 */
package cn.o.android.cloud.searchcondition;

import java.io.Serializable;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 查询条件
 */
public interface ISearchInfo extends Serializable {

	public List<NameValuePair> getPostData();
}
