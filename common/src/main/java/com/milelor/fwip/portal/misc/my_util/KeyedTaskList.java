package com.milelor.fwip.portal.misc.my_util;

import java.util.HashMap;

public class KeyedTaskList<K> {

    private HashMap<K, Task<K>> tasks = new HashMap<>();

    public synchronized void addTask(K key, Task<K> func) {
        // A later task for the same key replaces the earlier one.
        tasks.put(key, func);
    }

    // runs all tasks; unfinished ones are kept unless a new task was added for the same key meanwhile
    public synchronized void processTasks() {
        HashMap<K, Task<K>> oldTasks = this.tasks;
        this.tasks = new HashMap<>();

        oldTasks.forEach((key, func) -> {
            if (!func.runAndGetIsSucceeded(key)) {
                // Other threads block on the lock, so only a task calling addTask reentrantly
                // during this run can claim the key first.
                tasks.putIfAbsent(key, func);
            }
        });
    }

    public synchronized boolean isTaskExist(K key) {
        return this.tasks.containsKey(key);
    }

    public interface Task<Key> {
        // return true if finished
        boolean runAndGetIsSucceeded(Key key);
    }
}
