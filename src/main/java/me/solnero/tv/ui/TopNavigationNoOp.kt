package me.solnero.tv.ui

private object TopNavigationNoOp : () -> Unit {
    override fun invoke() = Unit
}
