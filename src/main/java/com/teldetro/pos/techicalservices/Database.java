/*
 * Declares SQL-driven data access: selects return untyped row lists, writes take an untyped values
 * object, and queued updates and sale completion may throw.
 */
package com.teldetro.pos.techicalservices;

import java.util.List;

public interface Database {

	 public List<Object> select(String sql);
	 public List<Object> select(String sql, String[] args);
	 public int insert(String sql,Object values);
	 public boolean update(String sql,Object values);
	 public boolean delete(String sql,int id);
	 public boolean execute(String sql);
	 public int updateAndQueue(String sql,Object values) throws Exception;
	 public int updateAndQueue(String sql, Object values, String syncOperation) throws Exception;
	 public int completeSale(Object salesHead, java.util.List<Object> salesLines) throws Exception;
	 public int upsertById(String sql, Object values);

}
