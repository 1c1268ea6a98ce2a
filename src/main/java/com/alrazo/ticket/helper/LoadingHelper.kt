package com.alrazo.ticket.helper

/**
 * 로딩 화면 도우미 (호출되는 기능 없음)
 */
class LoadingHelper
