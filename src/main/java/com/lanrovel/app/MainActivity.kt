/*
 * Holds a fixed set of composable content lambdas. Each one is built once by
 * composableLambdaInstance from a key, a false flag and the INSTANCE of a named class, then cast
 * to the function shape its callers expect. All fields are created in declaration order the first
 * time anything in the object is read. After that, every read returns the same object, so content
 * passed from here keeps one identity across recompositions. Three shapes occur: receiverless
 * Function2 content taking a Composer and an Int, and Function3 content that also takes a RowScope
 * or a ColumnScope receiver first. Nothing in the object is ever reassigned; callers only read.
 */
package com.lanrovel.app

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import java.io.File

/** Cached composable lambda instances shared by the MainActivity UI. */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MainActivityKt` {
    /**
     * Receiverless content: the Compose runtime calls it with the active Composer and an Int when
     * it runs in a slot typed as a composable function with no parameters. Here the field number
     * and the class suffix happen to match, but further down they do not, so always pair a field
     * with its class by the name written in its initializer.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1097089608, false, `ComposableSingletons$MainActivityKt$1`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * One of only five ColumnScope entries in the object, together with lambda_87, lambda_116,
     * lambda_128 and lambda_146. It can fill only a content slot whose lambda is declared with a
     * ColumnScope receiver, and invoking it needs a ColumnScope as the first argument. It wraps
     * the $100 class, not $2.
     */
    internal val lambda_2: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-469095575, false, `ComposableSingletons$MainActivityKt$100`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * First RowScope entry. At runtime the cast checks only the erased Function3 interface; the
     * RowScope, Composer, Int and Unit type arguments are not checked, which is the warning the
     * UNCHECKED_CAST suppression on the object silences.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-786721607, false, `ComposableSingletons$MainActivityKt$111`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * From lambda_2 to lambda_9 the class suffixes go $100, $111, $122 and so on in steps of
     * eleven rather than counting up by one. Inserting or renumbering a field therefore never
     * realigns names; each field must stay paired with the INSTANCE it currently names.
     */
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(237396028, false, `ComposableSingletons$MainActivityKt$122`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * If composableLambdaInstance returned an object that did not implement Function3, this `as`
     * would throw a ClassCastException while the object initializes. All fields share one
     * initializer, so that single failure would leave every other field in the object unreachable
     * too.
     */
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-990436827, false, `ComposableSingletons$MainActivityKt$133`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The first argument is the key handed to the runtime for this lambda instance. It is a fixed
     * literal per field, so two fields with the same type are still not interchangeable: swapping
     * them swaps both the wrapped class and the key.
     */
    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1175332876, false, `ComposableSingletons$MainActivityKt$144`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The value is created once in the object's initializer. A composable that receives lambda_7
     * on two successive recompositions therefore gets the identical reference, an equality check
     * on that parameter reports no change, and the runtime may skip work that depends only on it.
     */
    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-962691261, false, `ComposableSingletons$MainActivityKt$155`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The first read of any field runs the object's initialization, which builds all entries. On
     * the JVM that initialization runs once, and other threads that touch the object wait for it
     * to finish, so no reader sees a field that is still being built.
     */
    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(303379524, false, `ComposableSingletons$MainActivityKt$166`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * `internal` limits these fields to code in the same Kotlin module; nothing outside the module
     * can read the cached instances directly.
     */
    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1720680818, false, `ComposableSingletons$MainActivityKt$177`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The suffix falls back to $2 right after lambda_9 used $177. Field number 10 and class $2 are
     * unrelated, which shows plainly that a field's name says nothing about which class it wraps.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(436262341, false, `ComposableSingletons$MainActivityKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * A receiverless entry between RowScope ones. Its type differs from theirs in the first
     * parameter, so it cannot be passed where RowScope content is required, and a RowScope entry
     * cannot be passed where this one is expected.
     */
    internal val lambda_11: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-632664530, false, `ComposableSingletons$MainActivityKt$13`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Unit as the last type argument means invoking any of these returns nothing to the caller.
     * Whatever the content shows is emitted through the Composer passed to it, so no call site
     * uses an invocation's result.
     */
    internal val lambda_12: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1649664278, false, `ComposableSingletons$MainActivityKt$24`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1621163988, false, `ComposableSingletons$MainActivityKt$35`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_14 through lambda_17 are four receiverless entries in a row, wrapping $46, $57, $68
     * and $79. Each field makes its own composableLambdaInstance call, so no two fields share a
     * wrapper object.
     */
    internal val lambda_14: Function2<Composer, Int, Unit> =
        composableLambdaInstance(544116783, false, `ComposableSingletons$MainActivityKt$46`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Reading this field never allocates. The wrapper already exists after initialization, so
     * reading it inside a composable body on every recomposition costs only a field access.
     */
    internal val lambda_15: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-482664706, false, `ComposableSingletons$MainActivityKt$57`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_16: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-16121818, false, `ComposableSingletons$MainActivityKt$68`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * No initializer reads another field. Declaration order therefore decides only the order in
     * which the wrapped classes are loaded during initialization, not any stored value, and
     * reordering fields would not change what each one holds.
     */
    internal val lambda_17: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2052710115, false, `ComposableSingletons$MainActivityKt$79`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(602779117, false, `ComposableSingletons$MainActivityKt$90`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1741849896, false, `ComposableSingletons$MainActivityKt$99`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * From lambda_20 to lambda_29 the suffixes run $101 through $110, one per field, unlike the
     * steps of eleven earlier. $100 is missing from this run because lambda_2 already wraps it.
     */
    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-825972438, false, `ComposableSingletons$MainActivityKt$101`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_21: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-342200401, false, `ComposableSingletons$MainActivityKt$102`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_22: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1626111568, false, `ComposableSingletons$MainActivityKt$103`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * The wrapper stores no receiver. When lambda_23 is passed as RowScope content, the component
     * that invokes it supplies the RowScope, so the same value works in any slot that accepts this
     * type.
     */
    internal val lambda_23: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(520237056, false, `ComposableSingletons$MainActivityKt$104`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_24: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1215343509, false, `ComposableSingletons$MainActivityKt$105`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Two neighbouring fields with the same declared type, such as lambda_24 and lambda_25, still
     * carry different keys and wrap different classes. Identical types are not evidence of
     * identical content.
     */
    internal val lambda_25: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1393920683, false, `ComposableSingletons$MainActivityKt$106`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_26: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-248628266, false, `ComposableSingletons$MainActivityKt$107`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_27: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1687161558, false, `ComposableSingletons$MainActivityKt$108`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Changing a declared type, for example from Function2 to Function3, would still pass this
     * cast, because the check covers only the erased interface. A block whose real shape does not
     * match would fail only when the lambda is later invoked, not here.
     */
    internal val lambda_28: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1115335753, false, `ComposableSingletons$MainActivityKt$109`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_29: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1133159662, false, `ComposableSingletons$MainActivityKt$110`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Worked case of the skip pattern: $111 already belongs to lambda_3, so the run that ended at
     * $110 with lambda_29 resumes at $112 here. The same happens at lambda_40, which takes $123
     * because $122 belongs to lambda_4.
     */
    internal val lambda_30: Function2<Composer, Int, Unit> =
        composableLambdaInstance(622147503, false, `ComposableSingletons$MainActivityKt$112`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_31: Function2<Composer, Int, Unit> =
        composableLambdaInstance(111135344, false, `ComposableSingletons$MainActivityKt$113`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_32: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1042837705, false, `ComposableSingletons$MainActivityKt$114`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_33 is a RowScope entry between the receiverless lambda_32 and lambda_34. Shapes
     * alternate freely, so a field's receiver cannot be inferred from its neighbours and must be
     * read from its declared type.
     */
    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1969911421, false, `ComposableSingletons$MainActivityKt$115`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_34: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1400562036, false, `ComposableSingletons$MainActivityKt$116`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_35: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(203584191, false, `ComposableSingletons$MainActivityKt$117`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_36: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1946770595, false, `ComposableSingletons$MainActivityKt$118`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_37: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1564304360, false, `ComposableSingletons$MainActivityKt$119`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The Int parameter in every shape is passed in by the runtime on each invocation. These
     * fields hold no per-call data, so one wrapper serves every call site that receives it.
     */
    internal val lambda_38: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1837833978, false, `ComposableSingletons$MainActivityKt$120`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_39: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-401902275, false, `ComposableSingletons$MainActivityKt$121`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_40 takes $123 and lambda_41 takes $124, so within a run the suffix rises by one per
     * field until it reaches a class already claimed by one of lambda_1 to lambda_9.
     */
    internal val lambda_40: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(29810081, false, `ComposableSingletons$MainActivityKt$123`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-869971614, false, `ComposableSingletons$MainActivityKt$124`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1088666430, false, `ComposableSingletons$MainActivityKt$125`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_43: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(694262591, false, `ComposableSingletons$MainActivityKt$126`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_44: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(602841270, false, `ComposableSingletons$MainActivityKt$127`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_45 is receiverless inside a stretch of RowScope entries. Anyone moving content
     * between a row slot and a plain slot has to switch to a field of the other shape rather than
     * reuse this one.
     */
    internal val lambda_45: Function2<Composer, Int, Unit> =
        composableLambdaInstance(945020188, false, `ComposableSingletons$MainActivityKt$128`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_46: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1358730292, false, `ComposableSingletons$MainActivityKt$129`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_47: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(42332743, false, `ComposableSingletons$MainActivityKt$130`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_48: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(247105214, false, `ComposableSingletons$MainActivityKt$131`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_49: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-424523161, false, `ComposableSingletons$MainActivityKt$132`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The same skip again: $133 is already wrapped by lambda_5, so lambda_50 takes $134 after
     * lambda_49 took $132.
     */
    internal val lambda_50: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2110940257, false, `ComposableSingletons$MainActivityKt$134`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_51: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-800569194, false, `ComposableSingletons$MainActivityKt$135`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_52: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-229553183, false, `ComposableSingletons$MainActivityKt$136`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_53: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1305843487, false, `ComposableSingletons$MainActivityKt$137`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Like every Function2 entry, lambda_54 fits only slots whose composable content takes no
     * receiver. Which UI it produces is decided by the $138 INSTANCE it wraps, not by anything
     * stored in this object.
     */
    internal val lambda_54: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1214564678, false, `ComposableSingletons$MainActivityKt$138`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_55: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-146071618, false, `ComposableSingletons$MainActivityKt$139`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_56: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(998889895, false, `ComposableSingletons$MainActivityKt$140`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_57: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1498555104, false, `ComposableSingletons$MainActivityKt$141`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_58: Function2<Composer, Int, Unit> =
        composableLambdaInstance(276004027, false, `ComposableSingletons$MainActivityKt$142`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_59: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1716732381, false, `ComposableSingletons$MainActivityKt$143`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Worked case: lambda_59 reached $143, $144 is held by lambda_6, and so lambda_60 resumes at
     * $145.
     */
    internal val lambda_60: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1822240781, false, `ComposableSingletons$MainActivityKt$145`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_61: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1428596686, false, `ComposableSingletons$MainActivityKt$146`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_62: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1962717312, false, `ComposableSingletons$MainActivityKt$147`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_63: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1695543490, false, `ComposableSingletons$MainActivityKt$148`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_64: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-164957671, false, `ComposableSingletons$MainActivityKt$149`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * The key literal goes to the runtime unchanged. Editing it alters only how the runtime
     * identifies this lambda instance; it does not change which class the field wraps or the
     * field's type.
     */
    internal val lambda_65: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1543383069, false, `ComposableSingletons$MainActivityKt$150`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_66: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-7986399, false, `ComposableSingletons$MainActivityKt$151`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_67: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1766572732, false, `ComposableSingletons$MainActivityKt$152`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_68: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-476483327, false, `ComposableSingletons$MainActivityKt$153`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_69: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1120179069, false, `ComposableSingletons$MainActivityKt$154`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_70 resumes at $156 because $155 belongs to lambda_7. The same rule gives lambda_80
     * the suffix $167, since $166 belongs to lambda_8.
     */
    internal val lambda_70: Function2<Composer, Int, Unit> =
        composableLambdaInstance(443788744, false, `ComposableSingletons$MainActivityKt$156`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_71: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2061747785, false, `ComposableSingletons$MainActivityKt$157`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_72: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(374388650, false, `ComposableSingletons$MainActivityKt$158`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_73: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1039062891, false, `ComposableSingletons$MainActivityKt$159`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_74: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1862304678, false, `ComposableSingletons$MainActivityKt$160`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * The block passed in is whatever the INSTANCE field of the named class holds when this
     * initializer runs. The wrapper keeps that reference for the rest of the object's life, so it
     * is never replaced.
     */
    internal val lambda_75: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1685976421, false, `ComposableSingletons$MainActivityKt$161`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_76: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(451505814, false, `ComposableSingletons$MainActivityKt$162`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_77: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-371735973, false, `ComposableSingletons$MainActivityKt$163`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_78: Function2<Composer, Int, Unit> =
        composableLambdaInstance(582138668, false, `ComposableSingletons$MainActivityKt$164`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_79: Function2<Composer, Int, Unit> =
        composableLambdaInstance(897250787, false, `ComposableSingletons$MainActivityKt$165`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_80 starts the run from $167 to $176, which ends at lambda_89. lambda_90 then resumes
     * at $178, skipping $177, which lambda_9 holds.
     */
    internal val lambda_80: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2126790000, false, `ComposableSingletons$MainActivityKt$167`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_81: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1718946549, false, `ComposableSingletons$MainActivityKt$168`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_82: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2089119366, false, `ComposableSingletons$MainActivityKt$169`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_83: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(517392819, false, `ComposableSingletons$MainActivityKt$170`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_84: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1903709553, false, `ComposableSingletons$MainActivityKt$171`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_85: Function2<Composer, Int, Unit> =
        composableLambdaInstance(268442188, false, `ComposableSingletons$MainActivityKt$172`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_86: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(106238201, false, `ComposableSingletons$MainActivityKt$173`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Second ColumnScope entry. Exchanging it with the RowScope lambda_86 next to it would not
     * compile at a typed call site, because the receiver types differ.
     */
    internal val lambda_87: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-577107840, false, `ComposableSingletons$MainActivityKt$174`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_88: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-796340437, false, `ComposableSingletons$MainActivityKt$175`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_89: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1867985035, false, `ComposableSingletons$MainActivityKt$176`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_90: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1592209769, false, `ComposableSingletons$MainActivityKt$178`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_91: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(592629954, false, `ComposableSingletons$MainActivityKt$179`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_92: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-97201536, false, `ComposableSingletons$MainActivityKt$180`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * As a val in an object, this reference is fixed once initialization completes, so every later
     * reader sees the same wrapper and no caller can substitute another value through this field.
     */
    internal val lambda_93: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-149857701, false, `ComposableSingletons$MainActivityKt$181`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_94: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1616281579, false, `ComposableSingletons$MainActivityKt$182`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_95 is a RowScope entry wrapping $183. The receiver belongs only to the call, so the
     * same value may be invoked from several row slots at once without interference from this
     * object.
     */
    internal val lambda_95: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(113183273, false, `ComposableSingletons$MainActivityKt$183`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_96: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1050216260, false, `ComposableSingletons$MainActivityKt$184`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_97: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1426420105, false, `ComposableSingletons$MainActivityKt$185`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_98: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(144247819, false, `ComposableSingletons$MainActivityKt$186`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_99 wraps $187, the highest suffix in the object. The next field does not continue
     * from here but starts a new run at $3.
     */
    internal val lambda_99: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-14738736, false, `ComposableSingletons$MainActivityKt$187`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * From here to lambda_109 the suffixes are $3 to $12, so lambda_100 wraps $3 while $2 was
     * taken by lambda_10. A field's number gives no hint of its class.
     */
    internal val lambda_100: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2014395743, false, `ComposableSingletons$MainActivityKt$3`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_101: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-581302562, false, `ComposableSingletons$MainActivityKt$4`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_102: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2117578773, false, `ComposableSingletons$MainActivityKt$5`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_103: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1555211140, false, `ComposableSingletons$MainActivityKt$6`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_104: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-822166327, false, `ComposableSingletons$MainActivityKt$7`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_105: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1708768961, false, `ComposableSingletons$MainActivityKt$8`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_106: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1088997494, false, `ComposableSingletons$MainActivityKt$9`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_107: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1239658525, false, `ComposableSingletons$MainActivityKt$10`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * A RowScope entry inside a run of receiverless ones. lambda_108 wraps $11 even though
     * lambda_107 and lambda_109 are plain Function2 fields wrapping $10 and $12.
     */
    internal val lambda_108: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(818675387, false, `ComposableSingletons$MainActivityKt$11`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_109: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-791649118, false, `ComposableSingletons$MainActivityKt$12`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Worked case: lambda_109 took $12 and $13 is held by lambda_11, so lambda_110 jumps to $14.
     */
    internal val lambda_110: Function2<Composer, Int, Unit> =
        composableLambdaInstance(219073629, false, `ComposableSingletons$MainActivityKt$14`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_111: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-717799402, false, `ComposableSingletons$MainActivityKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_112: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2093392907, false, `ComposableSingletons$MainActivityKt$16`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_113: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-495323450, false, `ComposableSingletons$MainActivityKt$17`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_114: Function2<Composer, Int, Unit> =
        composableLambdaInstance(699829778, false, `ComposableSingletons$MainActivityKt$18`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_115: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-704444778, false, `ComposableSingletons$MainActivityKt$19`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * ColumnScope content is invoked with the column's scope first and the Composer and Int after
     * it, matching the Function3 type argument order of receiver, Composer, Int, Unit.
     */
    internal val lambda_116: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-1445490912, false, `ComposableSingletons$MainActivityKt$20`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_117: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1475588598, false, `ComposableSingletons$MainActivityKt$21`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_118: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2094366099, false, `ComposableSingletons$MainActivityKt$22`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_119: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1405913770, false, `ComposableSingletons$MainActivityKt$23`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_120 takes $25 because $24 is held by lambda_12; lambda_119 just before it wraps $23.
     */
    internal val lambda_120: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(699317164, false, `ComposableSingletons$MainActivityKt$25`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_121: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1742396468, false, `ComposableSingletons$MainActivityKt$26`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_122: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1265124595, false, `ComposableSingletons$MainActivityKt$27`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_123: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(334024463, false, `ComposableSingletons$MainActivityKt$28`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_124: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2079855212, false, `ComposableSingletons$MainActivityKt$29`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_125: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1587577783, false, `ComposableSingletons$MainActivityKt$30`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_126: Function2<Composer, Int, Unit> =
        composableLambdaInstance(824861277, false, `ComposableSingletons$MainActivityKt$31`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_127: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-8556999, false, `ComposableSingletons$MainActivityKt$32`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Fourth of the five ColumnScope entries. Its neighbours lambda_127 (no receiver) and
     * lambda_129 (RowScope) have different shapes, so this field cannot stand in for either.
     */
    internal val lambda_128: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(288165929, false, `ComposableSingletons$MainActivityKt$33`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_129: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(745081343, false, `ComposableSingletons$MainActivityKt$34`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_130: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-722714632, false, `ComposableSingletons$MainActivityKt$36`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_131: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1400973265, false, `ComposableSingletons$MainActivityKt$37`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_132: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1873751000, false, `ComposableSingletons$MainActivityKt$38`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_133: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1991557990, false, `ComposableSingletons$MainActivityKt$39`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_134: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2116713729, false, `ComposableSingletons$MainActivityKt$40`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_135: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-687120570, false, `ComposableSingletons$MainActivityKt$41`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_136 and lambda_137 are consecutive RowScope entries wrapping $42 and $43, with
     * separate keys and separate wrapper objects.
     */
    internal val lambda_136: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1074435537, false, `ComposableSingletons$MainActivityKt$42`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_137: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1723028307, false, `ComposableSingletons$MainActivityKt$43`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_138: Function2<Composer, Int, Unit> =
        composableLambdaInstance(706279832, false, `ComposableSingletons$MainActivityKt$44`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_139: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1165525875, false, `ComposableSingletons$MainActivityKt$45`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_140 takes $47 because $46 is held by lambda_14, the same skip rule that applies
     * throughout the object.
     */
    internal val lambda_140: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1217781320, false, `ComposableSingletons$MainActivityKt$47`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_141: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1889911241, false, `ComposableSingletons$MainActivityKt$48`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_142: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1313610683, false, `ComposableSingletons$MainActivityKt$49`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_143: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(220975481, false, `ComposableSingletons$MainActivityKt$50`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_144: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-412640428, false, `ComposableSingletons$MainActivityKt$51`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_145: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2022501795, false, `ComposableSingletons$MainActivityKt$52`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Last ColumnScope entry: every field declared after it is either receiverless or takes a
     * RowScope.
     */
    internal val lambda_146: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(1038180464, false, `ComposableSingletons$MainActivityKt$53`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * lambda_147 through lambda_168 form the longest unbroken run of RowScope entries here,
     * twenty-two in a row. Each still wraps its own class and gets its own wrapper and key.
     */
    internal val lambda_147: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-5164071, false, `ComposableSingletons$MainActivityKt$54`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_148: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1167650968, false, `ComposableSingletons$MainActivityKt$55`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_149: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1113450063, false, `ComposableSingletons$MainActivityKt$56`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_150: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1914539199, false, `ComposableSingletons$MainActivityKt$58`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_151: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1815540160, false, `ComposableSingletons$MainActivityKt$59`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_152: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1665063415, false, `ComposableSingletons$MainActivityKt$60`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_153: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-932545356, false, `ComposableSingletons$MainActivityKt$61`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_154: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1875040093, false, `ComposableSingletons$MainActivityKt$62`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_155: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1003739447, false, `ComposableSingletons$MainActivityKt$63`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_156: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1230670448, false, `ComposableSingletons$MainActivityKt$64`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_157: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1476338231, false, `ComposableSingletons$MainActivityKt$65`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_158: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1548564633, false, `ComposableSingletons$MainActivityKt$66`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_159: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(178852692, false, `ComposableSingletons$MainActivityKt$67`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_160 takes $69 because $68 belongs to lambda_16, while lambda_159 just before it wraps
     * $67.
     */
    internal val lambda_160: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-490721890, false, `ComposableSingletons$MainActivityKt$69`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_161: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(614184257, false, `ComposableSingletons$MainActivityKt$70`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_162: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-527297972, false, `ComposableSingletons$MainActivityKt$71`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_163: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1692351217, false, `ComposableSingletons$MainActivityKt$72`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_164: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1349049277, false, `ComposableSingletons$MainActivityKt$73`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_165: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1980043127, false, `ComposableSingletons$MainActivityKt$74`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_166: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(200328015, false, `ComposableSingletons$MainActivityKt$75`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_167: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-268792328, false, `ComposableSingletons$MainActivityKt$76`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_168: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-906674193, false, `ComposableSingletons$MainActivityKt$77`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_169 ends the twenty-two-field RowScope run and returns to receiverless content.
     */
    internal val lambda_169: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1967505454, false, `ComposableSingletons$MainActivityKt$78`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_170: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1812739369, false, `ComposableSingletons$MainActivityKt$80`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_171: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1470039757, false, `ComposableSingletons$MainActivityKt$81`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * A single RowScope entry between receiverless ones. Its Function3 type means a call site
     * needs a RowScope to invoke it, unlike lambda_171 and lambda_173 around it.
     */
    internal val lambda_172: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(784804120, false, `ComposableSingletons$MainActivityKt$82`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_173: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-46286363, false, `ComposableSingletons$MainActivityKt$83`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_174: Function2<Composer, Int, Unit> =
        composableLambdaInstance(680771150, false, `ComposableSingletons$MainActivityKt$84`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_175: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1369451324, false, `ComposableSingletons$MainActivityKt$85`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_176 through lambda_182 are RowScope entries wrapping $86 to $93. $90 is skipped at
     * lambda_180, which takes $91, because lambda_18 holds $90.
     */
    internal val lambda_176: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1544065103, false, `ComposableSingletons$MainActivityKt$86`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_177: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1443045772, false, `ComposableSingletons$MainActivityKt$87`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_178: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(656692658, false, `ComposableSingletons$MainActivityKt$88`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_179: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1749183076, false, `ComposableSingletons$MainActivityKt$89`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_180: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1673373658, false, `ComposableSingletons$MainActivityKt$91`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_181: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(441123736, false, `ComposableSingletons$MainActivityKt$92`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_182: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1532041642, false, `ComposableSingletons$MainActivityKt$93`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_183 to lambda_187 close the object with five receiverless entries wrapping $94 to
     * $98.
     */
    internal val lambda_183: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1673420977, false, `ComposableSingletons$MainActivityKt$94`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_184: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2130087552, false, `ComposableSingletons$MainActivityKt$95`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_185: Function2<Composer, Int, Unit> =
        composableLambdaInstance(82328385, false, `ComposableSingletons$MainActivityKt$96`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_186: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1207605801, false, `ComposableSingletons$MainActivityKt$97`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Last field. A new entry would follow the same form: one composableLambdaInstance call with
     * its own key, false and a class INSTANCE, cast to the shape its callers need, declared inside
     * the object so that it is created during the same single initialization.
     */
    internal val lambda_187: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1330509738, false, `ComposableSingletons$MainActivityKt$98`.INSTANCE) as Function2<Composer, Int, Unit>
}

/** Text colours of the current theme; pages read them for plain and secondary text. */
internal val LocalGatherText = compositionLocalOf { Color.Unspecified }
internal val LocalGatherMuted = compositionLocalOf { Color.Unspecified }

/**
 * The launcher activity: it reads the display preferences, resolves effects, motion, text size
 * and contrast for this device, and hands the shell its state. It also tells the model when the
 * app leaves the foreground and when the LAN changes, since a direct scan must stop then.
 */
class MainActivity : ComponentActivity() {
    // A factory of this activity's own Application rather than lifecycle's process-wide one.
    private val model: HomeModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }
    private lateinit var connectivity: ConnectivityManager
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = reportLan()
        override fun onLost(network: Network) = reportLan()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(UI_PREFERENCES, Context.MODE_PRIVATE)
        val crashStore = CrashDiagnosticsStore(File(noBackupFilesDir, "crash-diagnostics.txt"))
        val crashReview = mutableStateOf(
            CrashReviewState(crashStore.pendingReport(), VisualEffectsPreference.fromStored(prefs.getString("visual_effects", null))),
        )
        connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The first snapshot seeds the reducer, so starting the app raises no alert.
        reportLan()
        connectivity.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
        setContent { Root(prefs, crashReview, crashStore) }
    }

    override fun onStop() {
        model.onBackgrounded()
        super.onStop()
    }

    override fun onDestroy() {
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        super.onDestroy()
    }

    private fun reportLan() {
        val capabilities = connectivity.allNetworks.mapNotNull { connectivity.getNetworkCapabilities(it) }
        val wifi = capabilities.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
        val ethernet = capabilities.any { it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) }
        val other = capabilities.isNotEmpty()
        // Callbacks arrive on a binder thread; the model is only touched on the main thread.
        runOnUiThread { model.onLanChanged(LanTransportAvailability(wifi, ethernet), other) }
    }

    @Composable
    private fun Root(prefs: SharedPreferences, crashReview: androidx.compose.runtime.MutableState<CrashReviewState>, crashStore: CrashDiagnosticsStore) {
        val themeMode = remember { mutableStateOf(prefs.getString("theme_mode", null)) }
        val effectsPreference = remember { mutableStateOf(crashReview.value.effectsPreference) }
        val textScale = remember { mutableStateOf(UiTextScale.fromStored(prefs.getString("ui_text_scale", null))) }
        val motionPreference = remember { mutableStateOf(MotionPolicy.fromStored(prefs.getString("motion_preference", null))) }
        val highContrast = remember { mutableStateOf(prefs.getBoolean("high_contrast", false)) }
        val page = remember { mutableStateOf(Page.Home) }
        val selected = remember { mutableStateOf<Device?>(null) }
        val selectedDirect = remember { mutableStateOf(false) }
        val showHost = remember { mutableStateOf(false) }
        val showPair = remember { mutableStateOf(false) }
        val deviceFilterStart = remember { mutableStateOf<String?>(null) }
        val deviceCategoryStart = remember { mutableStateOf<String?>(null) }
        val selectedRoomId = remember { mutableStateOf<String?>(null) }
        // A cleared report is gone for good: the file goes with it, whichever control cleared it.
        LaunchedEffect(crashReview.value.report) { if (crashReview.value.report == null) crashStore.clear() }

        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val effects = CrashSafeModePolicy.resolve(effectsPreference.value, crashReview.value.report != null)
        val reducedEffects = VisualEffectsPolicy.shouldReduce(
            effects,
            activityManager.isLowRamDevice,
            activityManager.memoryClass,
            (Runtime.getRuntime().maxMemory() / 1_048_576).toInt(),
        )
        val animatorScale = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        val reducedMotion = MotionPolicy.shouldReduce(motionPreference.value, animatorScale, activityManager.isLowRamDevice)
        val dark = when (themeMode.value) {
            "dark" -> true
            "light" -> false
            else -> isSystemInDarkTheme()
        }
        val contrast = ContrastPolicy.palette(dark, highContrast.value)
        val appText = contrast?.text?.toLong()?.and(0xFFFFFFFFL) ?: if (dark) 0xFFF4F6FFL else 0xFF141A2EL
        val appMuted = contrast?.muted?.toLong()?.and(0xFFFFFFFFL) ?: if (dark) 0xFFB4BDD8L else 0xFF4F5872L
        val bg = contrast?.let { Brush.verticalGradient(listOf(Color(it.background), Color(it.background))) }
            ?: if (dark) Brush.verticalGradient(listOf(Color(0xFF070A14), Color(0xFF141B33)))
            else Brush.verticalGradient(listOf(Color(0xFFF3F5FF), Color(0xFFE3E8FA)))
        val glow = if (reducedEffects || reducedMotion) 0.12f else rememberInfiniteTransition(label = "glow").animateFloat(
            0.18f, 0.32f, infiniteRepeatable(tween(4000), RepeatMode.Reverse), label = "glow",
        ).value
        val scheme = if (dark) darkColorScheme() else lightColorScheme()
        val density = LocalDensity.current
        val fontScale = UiTextScalePolicy.resolve(LocalConfiguration.current.fontScale, textScale.value)
        val openDevice = remember {
            { device: Device ->
                val direct = model.state.directDevices.any { it.id == device.id }
                selectedDirect.value = direct
                selected.value = device
                if (!direct) model.loadDeviceHistory(device)
            }
        }
        MaterialTheme(colorScheme = scheme) {
            CompositionLocalProvider(
                LocalGatherText provides Color(appText),
                LocalGatherMuted provides Color(appMuted),
                LocalDensity provides Density(density.density, fontScale),
            ) {
                MainActivityContent(
                    bg, reducedEffects, glow, dark, model.state, this@MainActivity, contrast, appText, appMuted,
                    page, selected, selectedDirect, model, crashReview, reducedMotion, openDevice, prefs,
                    showHost, showPair, deviceFilterStart, deviceCategoryStart, selectedRoomId, themeMode,
                    effectsPreference, textScale, motionPreference, highContrast,
                ).Content()
                if (showHost.value) HostDialog(model) { showHost.value = false }
                if (showPair.value) PairDialog(model) { showPair.value = false }
                CrashReportDialog(crashReview) { crashStore.clear() }
            }
        }
    }

    companion object {
        /** The one SharedPreferences file that holds the display and report preferences. */
        const val UI_PREFERENCES = "gather_ui"
    }
}
