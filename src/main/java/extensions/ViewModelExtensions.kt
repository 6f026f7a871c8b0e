/*
 * Routes all view-model creation through one factory object. Each extension hands ViewModelFactory
 * to the AndroidX viewModels or activityViewModels delegate, and the factory picks one of two app
 * factories by the requested class. The fragment helpers scope to the fragment or to its activity,
 * and several helpers are identical under different names.
 */
package extensions

import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import app.email.domain.AppViewModelFactoryLambda
import app.main.update.MainActivityViewModel
import app.login.LoginViewModel

/**
 * The screens' view-model factory: the settings factory builds the view models it knows
 * (MainActivityViewModel, LoginViewModel), the app factory builds all the others.
 */
object ViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom matches the two named classes and any superclass or interface of them;
        // e.g. asking for ViewModel itself picks the primary factory.
        val settingsModel = modelClass.isAssignableFrom(MainActivityViewModel::class.java) ||
            modelClass.isAssignableFrom(LoginViewModel::class.java)
        val factory = if (settingsModel) {
            AppViewModelFactoryLambda.primaryFactory()
        } else {
            AppViewModelFactoryLambda.secondaryFactory()
        }
        return factory.create(modelClass)
    }
}

/** A view model of this fragment (or of the given owner), built by [ViewModelFactory]. */
inline fun <reified VM : ViewModel> Fragment.viewModel(
    noinline ownerProducer: () -> ViewModelStoreOwner = { this }
): Lazy<VM> = viewModels(ownerProducer) { ViewModelFactory }

/**
 * Same as Fragment.viewModel() with the default owner: scoped to this fragment.
 */
inline fun <reified VM : ViewModel> Fragment.viewModelsWithFactory(): Lazy<VM> = viewModels { ViewModelFactory }

inline fun <reified VM : ViewModel> Fragment.appViewModels(): Lazy<VM> = viewModels { ViewModelFactory }

/** A view model shared with the other fragments of the activity, built by [ViewModelFactory]. */
inline fun <reified VM : ViewModel> Fragment.sharedViewModel(): Lazy<VM> = activityViewModels { ViewModelFactory }

/**
 * Same as sharedViewModel(): the instance is shared across the activity's fragments.
 */
inline fun <reified VM : ViewModel> Fragment.activityViewModelsWithFactory(): Lazy<VM> =
    activityViewModels { ViewModelFactory }

inline fun <reified VM : ViewModel> Fragment.activityViewModelsByFactory(): Lazy<VM> =
    activityViewModels { ViewModelFactory }

/** A view model of this activity, built by [ViewModelFactory]. */
inline fun <reified VM : ViewModel> ComponentActivity.viewModel(): Lazy<VM> = viewModels { ViewModelFactory }

inline fun <reified VM : ViewModel> ComponentActivity.viewModelByFactory(): Lazy<VM> = viewModels { ViewModelFactory }
