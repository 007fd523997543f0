package cn.ixlenia.activity;
