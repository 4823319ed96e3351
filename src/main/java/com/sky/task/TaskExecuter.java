/*
 * Abstract Runnable base that gives every task public fields for a storage path, a progress text
 * and a counter starting at 100.
 */
package com.sky.task;

/**
 * 
 * 任务执行器的抽象基类
 *
 */
public abstract class TaskExecuter implements Runnable{
	
	public String storage = ""; //存储路径
	public String process = ""; //当前进度
	public int counter = 100;  
}
