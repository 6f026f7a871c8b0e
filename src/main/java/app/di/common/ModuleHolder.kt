package app.di.common

import app.di.core.AppModule
import app.di.module.ContextModule
import data.DataModule

/**
 * One holder type for three of the component's modules; the integer says which one it acts as:
 * 1 the context module, 2 the scheduler (core) module, 3 the repository (data) module.
 */
class ModuleHolder(val moduleId: Int) : ContextModule, AppModule, DataModule
