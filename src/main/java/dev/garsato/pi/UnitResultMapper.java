package dev.garsato.pi;

public final class UnitResultMapper extends SuspendLambda {
    public UnitResultMapper(Continuation collector) {
        super(collector);
    }

    @Override
    public final Object invokeSuspend(Object o) {
        // A failure carried in the result is rethrown. A success passes through unchanged.
        ResultKt.throwOnFailure(o);
        return o;
    }
}
