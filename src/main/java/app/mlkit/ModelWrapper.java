package app.mlkit;

import app.model.ModelHandle;

/**
 * Holds one ModelHandle; the reference is set once in the constructor.
 */
public final class ModelWrapper
{
  public final ModelHandle model;

  public ModelWrapper(ModelHandle model)
  {
    this.model = model;
  }

}
