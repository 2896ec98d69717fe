package app.mlkit;

import handlers.MultiRoleHandler;
import app.input.InputImage;
import app.tasks.PendingTask;
import app.tasks.TaskSource;
import app.text.RecognitionResult;

import errors.CodedException;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class TaskRunner
{
  public Object dispatcher;
  public Object refCount;
  public Object task;

  /**
   * Follows the Set.equals rule: the sizes must match and task1 must contain every element of
   * task2.
   */
  public static boolean setsEqual(Set task1, Object task2)
  {
    boolean equals = true;
    if (task1 == task2) {
      return true;
    }
    if (!(task2 instanceof Set)) {
      return false;
    }
    Set s = (Set)task2;
    // Exceptions that containsAll raises on null or incompatible elements count as not equal.
    try
    {
      int size1 = task1.size();
      int size2 = s.size();
      boolean sizeEquals = size1 == size2;
      if (!sizeEquals || !task1.containsAll(s)) {
        return false;
      }
    }
    catch (NullPointerException unused)
    {
      return false;
    }
    catch (ClassCastException unused)
    {
      return false;
    }
    return equals;
  }

  public abstract Object getAt(int index, int offset);

  public abstract int indexOf(Object task);

  public abstract int lastIndexOf(Object task);

  public abstract Object set(int index, Object task1);

  public abstract void removeAt(int index);

  public abstract int size();

  public abstract void put(Object index, Object result);

  public abstract Map asMap();

  public abstract void release();

  public PendingTask runTask(Executor executor, Callable callable, MultiRoleHandler result)
  {
    // refCount must be positive. A released runner rejects new work with IllegalStateException.
    if (((AtomicInteger)this.refCount).get() <= 0) {
      throw new IllegalStateException();
    }
    PendingTask executorTask = (PendingTask)result.payload;
    // A canceled result task short-circuits: a new canceled task is returned and nothing is
    // enqueued.
    if (executorTask.isCanceled())
    {
      PendingTask resultTask = new PendingTask();
      resultTask.markCanceled();
      return resultTask;
    }
    MultiRoleHandler wrapper = new MultiRoleHandler(7);
    TaskSource source = new TaskSource((MultiRoleHandler)wrapper.payload);

    // Both relays share result, wrapper and source, and the caller receives source.task.
    ExecutorRelay dispatchTask = new ExecutorRelay(executor, result, wrapper, source);
    CallableRelay callTask = new CallableRelay(this, result, wrapper, callable, source);

    ((TaskQueue)this.dispatcher).enqueue(dispatchTask, callTask);
    return source.task;
  }

  /**
   * 处理输入图像。
   * @param image 输入图像
   * @return 处理结果
   * @throws CodedException 处理失败时抛出
   */
  public abstract RecognitionResult parse(InputImage image) throws CodedException;


  /**
   * 把各项填入给定数组；数组不够大时新建同类型数组。
   *
   * @param src 目标数组
   * @param offset 传给 getAt 的第二个参数
   * @return 填好的数组
   */
  public Object[] toArray(Object[] src, int offset)
  {
    int length = size();

    // The new array keeps the runtime component type of src, so a caller passing a String[] gets a
    // String[] back.
    if (src.length < length) {
      Class<?> aClass = src.getClass().getComponentType();
      src = (Object[]) Array.newInstance(aClass, length);
    }

    for (int i = 0; i < length; i++) {
      src[i] = getAt(i, offset);
    }

    // As in Collection.toArray, the slot after the last item is nulled. For example, size 3 into
    // length 5 fills slots 0–2, nulls slot 3 and leaves slot 4 untouched.
    if (src.length > length) {
      src[length] = null;
    }

    return src;
  }
}
