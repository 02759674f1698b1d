/*
 * Builds the purchase view model that matches the server kind in the global membership config,
 * whichever class the caller asks for. A Tv server gets ProductViewModelImpl and an Interactive
 * server gets ProductViewModel; each receives the shared use case, the processor and the IO
 * dispatcher. Any other server kind throws IllegalArgumentException.
 */
package kr.co.sysavan.pinkfongid.membership.ui;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Objects;

import kotlinx.coroutines.Dispatchers;
import kr.co.sysavan.pinkfongid.membership.MembershipConfig;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModel;
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductViewModelImpl;
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase;

public final class ViewModelFactory implements ViewModelProvider.Factory {
    private final ProductUseCase useCase;
    /**
     * Passed through raw to whichever view model is built; its type argument is not checked
     * against that view model's product type.
     */
    private final Processor<?> caseHandler;

    public ViewModelFactory(@NonNull ProductUseCase useCase, @NonNull Processor<?> caseHandler) {
        Objects.requireNonNull(useCase, "useCase");
        Objects.requireNonNull(caseHandler, "caseHandler");
        this.useCase = useCase;
        this.caseHandler = caseHandler;
    }

    @Override
    @NonNull
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        Objects.requireNonNull(modelClass, "modelClass");
        // The server is read on each create call, not when the factory is built, so the choice
        // follows the config at the moment the provider asks.
        MembershipConfig.Server server = MembershipManager.instance.getConfig().getServer();
        ViewModel viewModel = null;
        if (server instanceof MembershipConfig.Server.Tv) {
            viewModel = new ProductViewModelImpl(useCase, (Processor) caseHandler, Dispatchers.getIO());
        } else if (server instanceof MembershipConfig.Server.Interactive) {
            viewModel = new ProductViewModel(useCase, (Processor) caseHandler, Dispatchers.getIO());
        } else {
            throw new IllegalArgumentException();
        }
        // modelClass is only null-checked; the caller must ask for a type the built class can be
        // assigned to, since the unchecked cast lets any mismatch surface at the call site.
        return (T) viewModel;
    }
}
