/*
 * Builds and runs SQL against one storage. Statements are composed in param, and attach queues
 * each one in this list with the repository it targets. Select methods run the statement still
 * being built in param directly. execute runs all attached statements in one transaction and, only
 * after a commit, hands the queued TaskExecuter tasks to TaskManager. async registers those tasks
 * and reuses an existing one for the same class, storage and process.
 */
package com.sky.data;

import com.sky.task.TaskExecuter;

import java.util.ArrayList;
import java.util.List;

import net.prisavex.core.connection.HostProperty;
import net.prisavex.core.exception.ServiceException;
import net.prisavex.core.exception.reason.ExceptionReason;
import net.prisavex.task.TaskManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataMessage extends ArrayList<SqlParameter>{
	 
	 private final Logger logger = LoggerFactory.getLogger(DataMessage.class);
	 
	 /**
	  * The statement currently being built; attach replaces it with a new, empty SqlParameter.
	  */
	 public SqlParameter      param = new SqlParameter();
	 /**
	  * Tasks are submitted only after a successful execute, then removed.
	  */
	 List<TaskExecuter>       tasks = new ArrayList<TaskExecuter>();

	 public SqlRepository repository = null;
	 	 
	 public DataMessage(String storage) {
		 this.repository = new 	SqlRepository(storage);
	 }
	 public DataMessage(HostProperty property) {
		 this.repository = new 	SqlRepository(property);
	 }
	 
	 /**
	  * Also resets param and the tasks, so the message can be reused for an unrelated statement.
	  */
	 @Override
	 public void clear() {
		 this.param.clear();
		 this.tasks.clear();
		 super.clear();
	 }
	 
	 public <T> TaskExecuter async(Class<T> types,String process) throws Exception {
		 // The default storage is the identity of this message's own repository.
		 return async(types,process,this.repository.property.getIdentity());
	 }
	 
	 public <T> TaskExecuter async(Class<T> types,String process,String storage) throws Exception {
		 // Only direct subclasses of TaskExecuter pass this test; a subclass of a subclass is
		 // rejected.
		 if(types.getSuperclass().equals(TaskExecuter.class)) {
			 try {

				for(TaskExecuter task : this.tasks) {
					// A task with the same class name, storage and process is returned instead of
					// adding a second copy; for example, two calls with the same class, "sync" and
					// "DB1" yield one task.
					if(task.getClass().getName().equals(types.getName()) && task.storage.equals(storage) && task.process.equals(process)) return task;
				}
				
				// newInstance needs an accessible no-argument constructor; its checked exceptions
				// are printed and rethrown.
				TaskExecuter task = (TaskExecuter) types.newInstance();
							 
				task.storage = storage;
				task.process = process;
				
				  this.tasks.add(task);
				return task;
			} catch(InstantiationException ei) {
				ei.printStackTrace();
				throw ei;
			} catch (IllegalAccessException ea) {
				ea.printStackTrace();
				throw ea;
			}
		 } else {
			 logger.error("DataMessage.tasker ");
			 throw new ServiceException("동기화 객체가 올바르지 않습니다.");
		 }
	 }
	 
	 public DataMessage attach() throws Exception{
		  // A statement can be attached only after its action has been set.
		  if(param.action == null) {
			  logger.debug(ExceptionReason.InvalidSqlSet.message);
			  throw new ServiceException(ExceptionReason.InvalidSqlSet);
		  } else {
			  return this.attach(param.action,this.repository);
		  }
	 }
	 
	 public DataMessage attach(SqlParameter.Action action) throws ServiceException{
		  return this.attach(action,this.repository);
	 }

	 public DataMessage attach(SqlParameter.Action action,String sqlpool) throws ServiceException{
		 
		 SqlRepository repository = null;
		 
		 // Statements on the same pool identity share the first matching repository; only an
		 // unknown identity gets a new SqlRepository.
		 for(SqlParameter sqlp : this) {
			 if(sqlpool.equals(sqlp.repository.property.getIdentity())) {
				 repository = sqlp.repository;
				 break;
			 }
		 }
		 
		 return this.attach(action,(repository==null) ? new SqlRepository(sqlpool) : repository);
	 }
	 
	 private DataMessage attach(SqlParameter.Action action,SqlRepository repository) throws ServiceException{
		  param.action = action;
		  param.repository    = repository;
		  // The filled param is added before it is replaced, so the list keeps the statement and
		  // the next one starts empty.
		  this.add(param);
		  this.param = new SqlParameter();
		  return this;
	 }
	 	 	 

	 
	 /**
	  * Selects read param only; statements already attached are not run here.
	  */
	 public SqlResultMap selectForMap() throws Exception {
		 return repository.selectForMap(param,null);
	 }
	 public SqlResultMap selectForMap(String sort) throws Exception {
		 return repository.selectForMap(param,sort);
	 }
	 public SqlResultMap selectForMap(int page, int rows, boolean summary) throws Exception {
		 return repository.selectForMap(param, page,rows,summary,null);
	 }

	 public SqlResultMap selectForMap(int page, int rows, boolean summary, String sort) throws Exception {
		 return repository.selectForMap(param, page,rows,summary,sort);
	 }
	 /***************************************
	  * 한행만 잡아올때 사용하며 result set 을 구조체로 만들어준다. 
	  * @return
	  * @throws Exception 
	  ****************************************/
	 public SqlResultRow selectForRow() throws Exception {
		return repository.selectForRow(param);
	 }
	 /***************************************
	  * 단일 문자열을 결과로 받을때 사용한다. 
	  * @return
	  * @throws Exception 
	  ****************************************/
	 public String selectForStr() throws Exception {
		 return repository.selectForStr(param);
	}

	 /***************************************
	  * 단일 숫자을 결과로 받을때 사용한다. 
	  * @return
	  * @throws Exception 
	  ****************************************/
	 public int selectForInt() throws Exception {
		return repository.selectForInt(param);
	}
	 /**
	 * 항목을 셋팅한 후. 수행처리 (인서트,수정,삭제) 결과값은 처리된 행수의 합계
	 * @throws Exception 
	 */
	public   int execute() throws Exception {
				
				int rows = 0 ;
			
				// Refuses to run when the main repository is already in a transaction, so execute
				// never nests inside an outer one.
				if(!repository.isTransaction()) {
					
					try {
						repository.setTransaction();
											
						for(SqlParameter sqlp : this) {
							// Each statement's repository joins the main transaction before it
							// runs, so statements on other pools are committed or rolled back with
							// it.
							repository.addTransaction(sqlp.repository);
							// The return value is the sum of affected rows; statements affecting
							// 1, 2 and 0 rows give 3.
							rows+=sqlp.repository.execute(sqlp);
						}
						// The tasks run only after the commit, so they never see work that is
						// later rolled back.
						repository.commit();
						logger.debug("COMMIT");
						for(TaskExecuter task: this.tasks) {
							TaskManager.execute(task);
						}
						this.tasks.clear();
						return rows;
					} catch(Exception ex) {
						// Any failure rolls back all the statements and rethrows; the tasks stay
						// queued because clear() on them is skipped.
						repository.rollback();
						logger.debug("ROOLBACK");
						throw ex;
					} 
				} else {
					throw new ServiceException("execute 이전에 트랜잭션이 잡혀 처리 불가능 합니다. ");
				}
	}


}
