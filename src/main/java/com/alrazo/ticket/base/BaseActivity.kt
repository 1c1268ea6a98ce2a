package com.alrazo.ticket.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.alrazo.ticket.util.NetworkCallbacks

/**
 * 레이아웃으로 바인딩을 만드는 화면의 공통 부모.
 */
abstract class BaseActivity<B : ViewDataBinding>(private val layoutId: Int) : AppCompatActivity(), NetworkCallbacks {

    protected lateinit var binding: B

    // 화면에 열 링크를 담는 인텐트 extra 이름 (Java 화면과 같은 이름)
    protected val linkExtraKey = "mainActivityLoadUrl"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, layoutId)
    }

    override fun onNetworkConnected() {
    }

    override fun onNetworkDisconnected() {
    }
}
