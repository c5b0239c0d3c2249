/* Stand-in for the outside framework's task engine, which can't be had. */
package com.adventnet.taskengine;

public class TaskContext {

}
